/*
 * Loads a strategy class by name and keeps the queue of moves it answers with. update() or
 * updateState() hands the current move and a view of the game to the strategy and replaces the
 * queue with the returned list. takeNextMove() then pops the queue head into the current move,
 * keeps the previous current move as the decided one, and stamps the start time.
 */
package motor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cartas.Card;

/**
 * Runs a bot strategy: keeps the queue of moves it plans and the move being made.
 */
public class GameEngine {
    private final Estrategia estrategia;
    private List<Pseudoevento> plannedMoves = new ArrayList<Pseudoevento>();
    private Pseudoevento currentMove = new Pseudoevento(0);
    private Pseudoevento decidedMove = new Pseudoevento(0);
    // epoch milliseconds at which the current move started
    private long moveStartTime = new Date().getTime();

    // className is the strategy's class, as the settings give it
    public GameEngine(String className) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Class.forName with newInstance needs a public no-argument constructor, and a class that
        // is not an Estrategia fails the cast with ClassCastException.
        estrategia = (Estrategia) Class.forName(className).newInstance();
    }

    // the next planned move becomes the current one (type 0 when none is left); the one before it
    // is kept as the decided move, which a type 4 carries out
    public Pseudoevento takeNextMove() {
        decidedMove = currentMove;
        // Example: with queue [a, b] and current c, the call makes c decided and a current, and
        // leaves [b].
        currentMove = plannedMoves.isEmpty() ? new Pseudoevento(0) : plannedMoves.remove(0);
        moveStartTime = new Date().getTime();
        return currentMove;
    }

    public Pseudoevento getCurrentMove() {
        return currentMove;
    }

    public Pseudoevento getDecidedMove() {
        return decidedMove;
    }

    public long getMoveStartTime() {
        return moveStartTime;
    }

    // the head of the queue, type 0 when it is empty
    public Pseudoevento getPlannedMove() {
        return plannedMoves.isEmpty() ? new Pseudoevento(0) : plannedMoves.get(0);
    }

    public void setMoves(List<Pseudoevento> moves) {
        // The list is copied, so later changes to the caller's list leave the queue alone.
        plannedMoves = new ArrayList<Pseudoevento>(moves);
    }

    // the given move becomes the current one, so that the next update answers it
    public void addMove(Pseudoevento move) {
        currentMove = move;
    }

    // normal game
    public void update(Card[] hand, boolean[] covered, int[] heights, int[] distances, Card[] discards, Card[] opponent, boolean lastCard, boolean opponentLastCard) {
        // The strategy's raw List is copied unchecked, so an element that is not a Pseudoevento
        // fails only when it is later taken from the queue.
        setMoves(estrategia.elegirJugadas(currentMove, hand, covered, heights, distances, discards, opponent, lastCard, opponentLastCard));
    }

    // classic game
    public void updateState(Card[] hand, int[] distances, Card[] piles, Card[] opponent, boolean cardsInDeck, boolean lastCard, boolean opponentLastCard) {
        setMoves(estrategia.elegirJugadasConHuecos(currentMove, hand, distances, piles, opponent, cardsInDeck, lastCard, opponentLastCard));
    }
}
