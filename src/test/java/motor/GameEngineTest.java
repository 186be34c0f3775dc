/*
 * Drives GameEngine for each bot strategy class with fixed table snapshots and checks the
 * Pseudoevento moves it plans, taken one by one with takeNextMove(). update() takes the columns
 * game (tops, face-down flags, heights, distances, discards), updateState() the classic slots
 * game. A plan here is a type 1 move to a place, possibly a type 2 or 3 action, then a type 4
 * step, after which getDecidedMove() returns the action, or the type 1 move when there is none; a
 * type 0 step follows when nothing is left to do.
 */
package motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import cartas.Card;

public class GameEngineTest {
    /**
     * Strategy classes are loaded by name, so a wrong name fails with ClassNotFoundException, as
     * the last test checks.
     */
    private static final String[] BOTS = {
        "ixrabex.rapido.bot.EstrategiaRapidoBasica",
        "ixrabex.rapido.bot.EstrategiaRapidoPro"
    };
    /**
     * Every column at the same distance, so where NEAR is used a choice between columns cannot
     * turn on distance.
     */
    private static final int[] NEAR = {1, 1, 1, 1};
    /**
     * No column face down.
     */
    private static final boolean[] OPEN = {false, false, false, false};

    // i = suit * 10 + position of the value in 1..7, 10, 11, 12
    private static Card c(int i) {
        // For example c(11) is suit 1, second value, a 2; c(7) is suit 0, eighth value, a 10.
        return new Card((byte) ('A' + i));
    }

    private static Card[] cards(Card... cs) {
        return cs;
    }

    // takes the next move as the game does and checks its type, origin and destination
    private static Pseudoevento take(GameEngine e, String bot, int tipo, int origen, int destino) {
        // Each call removes one planned move, so the take calls must follow the planned order.
        Pseudoevento m = e.takeNextMove();
        assertEquals(bot + " type", tipo, m.getTipo());
        assertEquals(bot + " origin", origen, m.getOrigen());
        assertEquals(bot + " destination", destino, m.getDestino());
        return m;
    }

    @Test
    public void playableTopIsReachedCarriedToItsPileAndCarriedOut() throws Exception {
        // only the 2 at column 2 plays, on the 1 of discard 1 (not on the 10 of discard 0)
        Card[] tops = cards(c(4), c(14), c(11), c(34));
        Card[] discards = cards(c(7), c(0));
        for (String bot : BOTS) {
            GameEngine e = new GameEngine(bot);
            e.update(tops, OPEN, new int[] {1, 1, 1, 1}, NEAR, discards, cards(c(5), c(15), c(25), c(35)), false, false);
            take(e, bot, 1, -1, 2);
            Pseudoevento carry = take(e, bot, 3, 2, 1);
            assertSame(bot, tops[2], carry.getCarta());
            take(e, bot, 4, -1, -1);
            assertSame(bot, carry, e.getDecidedMove());

            // classic game: the same play is preferred to filling the empty slots
            GameEngine k = new GameEngine(bot);
            // Nulls are the empty slots; the true after the four cards marks a deck with cards, as
            // in the empty-slot test.
            k.updateState(cards(tops[0], null, tops[2], null), NEAR, discards, cards(c(5), c(15), c(25), c(35)), true, false, false);
            take(k, bot, 1, -1, 2);
            assertSame(bot, tops[2], take(k, bot, 3, 2, 1).getCarta());
            take(k, bot, 4, -1, -1);
        }
    }

    @Test
    public void faceDownTopIsReachedNearestFirstAndTurned() throws Exception {
        // columns 0 and 2 face down; the 4s play on neither discard; column 2 is nearer
        Card[] discards = cards(c(0), c(7));
        for (String bot : BOTS) {
            GameEngine e = new GameEngine(bot);
            // Null tops with true flags are the face-down columns; distances 9 and 3 make column 2
            // the nearer one.
            e.update(cards(null, c(3), null, c(13)), new boolean[] {true, false, true, false},
                    new int[] {2, 1, 3, 1}, new int[] {9, 1, 3, 1}, discards, cards(c(5), c(15), c(25), c(35)), false, false);
            Pseudoevento reach = take(e, bot, 1, -1, 2);
            take(e, bot, 4, -1, -1);
            assertSame(bot, reach, e.getDecidedMove());
            // the turned card (a 2) plays on the 1: the new plan replaces what was left
            e.update(cards(null, c(3), c(11), c(13)), new boolean[] {true, false, false, false},
                    new int[] {2, 1, 3, 1}, new int[] {9, 1, 0, 1}, discards, cards(c(5), c(15), c(25), c(35)), false, false);
            // Column 2's distance is now 0 and its top c(11), a 2, plays on the 1 of discard 0.
            take(e, bot, 1, -1, 2);
            take(e, bot, 3, 2, 0);
        }
    }

    @Test
    public void topOfTallColumnMovesToNearestEmptyColumn() throws Exception {
        // column 2 holds three cards; empty columns 0 and 3, 3 is nearer to 2
        Card[] tops = cards(null, c(3), c(13), null);
        for (String bot : BOTS) {
            GameEngine e = new GameEngine(bot);
            // With equal distances, nearer is by column index: column 3 is one from column 2,
            // column 0 is two away.
            e.update(tops, OPEN, new int[] {0, 1, 3, 0}, NEAR, cards(c(0), c(7)), cards(c(5), c(15), c(25), c(35)), false, false);
            take(e, bot, 1, -1, 2);
            Pseudoevento move = take(e, bot, 2, 2, 3);
            assertSame(bot, tops[2], move.getCarta());
            take(e, bot, 4, -1, -1);
            assertSame(bot, move, e.getDecidedMove());
        }
    }

    @Test
    public void nothingToDoSendsHandToDrawPileAndWaits() throws Exception {
        // tall columns but no empty one, no face-down top, nothing plays, one discard empty
        for (String bot : BOTS) {
            GameEngine e = new GameEngine(bot);
            // The 4s play neither on the 1 nor on the empty discard 1, and heights 2 and 1 leave
            // no empty column.
            e.update(cards(c(3), c(13), c(23), c(33)), OPEN, new int[] {2, 2, 1, 1}, NEAR,
                    cards(c(0), null), cards(c(5), c(15), c(25), c(35)), false, false);
            Pseudoevento draw = take(e, bot, 1, -1, -1);
            take(e, bot, 4, -1, -1);
            assertSame(bot, draw, e.getDecidedMove());
            // After the decided draw the plan ends with a type 0 step.
            take(e, bot, 0, -1, -1);
        }
    }

    @Test
    public void refusedPlayIsCarriedBackToItsColumnOrSlot() throws Exception {
        Card card = c(11);
        for (String bot : BOTS) {
            for (int game = 0; game < 2; game++) {
                GameEngine e = new GameEngine(bot);
                Pseudoevento refused = new Pseudoevento(5);
                refused.setCarta(card);
                refused.setOrigen(2);
                refused.setDestino(1);
                // addMove makes the refused play the current move, so the update below plans
                // around it.
                e.addMove(refused);
                assertSame(bot, refused, e.getCurrentMove());
                // the 1 the card aimed at is now covered by an 11: nothing plays
                if (game == 0) {
                    e.update(cards(c(3), c(13), card, c(33)), OPEN, new int[] {1, 1, 1, 1}, NEAR,
                            cards(c(7), c(8)), cards(c(5), c(15), c(25), c(35)), false, false);
                } else {
                    e.updateState(cards(c(3), c(13), card, c(33)), NEAR, cards(c(7), c(8)),
                            cards(c(5), c(15), c(25), c(35)), true, false, false);
                }
                String what = bot + " game " + game;
                // Discards 10 and 11 take no 2, so in both games the card goes back: origin and
                // destination are both 2.
                Pseudoevento back = take(e, what, 2, 2, 2);
                assertSame(what, card, back.getCarta());
                take(e, what, 4, -1, -1);
                assertSame(what, back, e.getDecidedMove());
            }
        }
    }

    @Test
    public void classicEmptySlotDrawsFromDeckOnlyWhenDeckHasCards() throws Exception {
        Card[] slots = cards(c(3), null, c(13), null);
        Card[] piles = cards(c(0), c(7));
        for (String bot : BOTS) {
            GameEngine e = new GameEngine(bot);
            // Slots 1 and 3 are empty, the 4s play on neither pile and the deck has cards, so the
            // plan draws into slot 1.
            e.updateState(slots, NEAR, piles, cards(c(5), c(15), c(25), c(35)), true, false, false);
            take(e, bot, 1, -1, -1);
            Pseudoevento draw = take(e, bot, 2, -1, 1);
            take(e, bot, 4, -1, -1);
            assertSame(bot, draw, e.getDecidedMove());

            GameEngine empty = new GameEngine(bot);
            // Here the deck flag is false: no draw is planned and the plan ends with a type 0
            // step.
            empty.updateState(slots, NEAR, piles, cards(c(5), c(15), c(25), c(35)), false, false, false);
            take(empty, bot, 1, -1, -1);
            take(empty, bot, 4, -1, -1);
            take(empty, bot, 0, -1, -1);
        }
    }

    @Test
    public void unknownBotClassNameThrows() {
        // The constructor loads the class by name and lets the lookup failure through.
        assertThrows(ClassNotFoundException.class, () -> new GameEngine("ixrabex.rapido.bot.NoSuchBot"));
    }
}
