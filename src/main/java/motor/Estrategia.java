package motor;

import java.util.List;

import cartas.Card;

/**
 * A bot: answers the current move with the list of moves to make next.
 */
public abstract class Estrategia {

    // normal game: the bot's column tops, which of them are face down, the column heights, the
    // hand's distance to each column, the discard tops, the player's tops, and whether the bot or
    // the player has one card left
    public abstract List elegirJugadas(Pseudoevento pseudoevento, Card[] hand, boolean[] covered, int[] heights, int[] distances, Card[] discards, Card[] opponent, boolean lastCard, boolean opponentLastCard);

    // classic game: the bot's slots, the hand's distance to each slot, the pile tops, the player's
    // slots, whether the bot's deck has cards, and whether the bot or the player has one card left
    public abstract List elegirJugadasConHuecos(Pseudoevento pseudoevento, Card[] hand, int[] distances, Card[] piles, Card[] opponent, boolean cardsInDeck, boolean lastCard, boolean opponentLastCard);
}
