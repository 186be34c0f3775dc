/*
 * Checks GameState2 by building boards from its saved byte layout, acting on them with deal, turn,
 * play, draw and collect calls, and reading results back through getters or by splitting toBytes()
 * into parts. board() and parts() are inverses over that layout, so most checks compare the five
 * parts (slots, two decks, two piles) before and after a call. Where only which cards a part holds
 * is fixed, not their order, cards are compared through sorted().
 */
package juego;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class GameState2Test {
    /**
     * Every card byte once, 'A' (65) through 'h' (104): 40 cards, none of them equal to the
     * separator 50.
     */
    private static final String ALL_CARDS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefgh";

    // a board loaded from the toBytes() layout, as a saved game is: 8 slot bytes (row 0 then
    // row 1, "2", the separator byte 50, for a vacant slot), then 2 decks and 2 piles, bottom first
    private static GameState2 board(String slots, String... piles) {
        return new GameState2((slots + String.join("2", piles) + "2").getBytes());
    }

    // the saved layout as 5 parts: the 8 slot bytes, the 2 decks and the 2 piles
    private static String[] parts(GameState2 s) {
        String saved = new String(s.toBytes());
        // Slot bytes can themselves be "2" for a vacant slot, so they are cut off before
        // splitting; the "X2" prefix puts the decks and piles at indexes 1 to 4, and copyOf keeps
        // five entries, dropping anything past index 4, such as the empty string a trailing
        // separator leaves.
        String[] p = ("X2" + saved.substring(8)).split("2", -1);
        p[0] = saved.substring(0, 8);
        return Arrays.copyOf(p, 5);
    }

    private static String sorted(String cards) {
        char[] c = cards.toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    @Test
    public void dealGivesFourSlotsAPlayer() {
        GameState2 s = new GameState2();
        s.dealCards();
        for (int row = 0; row < 2; ++row) {
            for (int col = 0; col < 4; ++col) {
                assertNotNull(s.getSlotCard(row, col));
            }
            // 4 slots plus 16 in the deck gives each player 20 of the 40 cards.
            assertEquals(16, s.getDeckSize(row));
        }
        assertEquals(ALL_CARDS, sorted(String.join("", parts(s))));
    }

    @Test
    public void dealtBoardSurvivesTheSavedString() {
        // Bottom first, so G (a 7) tops deck 0; once four cards are dealt from it, P (a 6) is the
        // next card turned up.
        GameState2 s = board("22222222", "ABCDEFTHIJKLMNOPQRSG", "UVWXYZ[\\]^_`abcdefgh", "", "");
        s.dealCards();
        s.turnTopCards();
        // the 7 dealt to row 0, slot 0 goes on the 6 turned up: that slot is vacant
        assertTrue(s.playCard(0, 0, 0));

        // The round trip goes through a String as a saved game does; every layout byte is ASCII,
        // so nothing changes on the way.
        GameState2 r = new GameState2(new String(s.toBytes()).getBytes());
        assertArrayEquals(parts(s), parts(r));
        assertNull(r.getSlotCard(0, 0));
        for (int i = 0; i < 2; ++i) {
            // Column 0 starts at 1 because row 0's slot 0 is vacant and gives null; row 1's slot 0
            // is checked after the loop.
            for (int col = 1; col < 4; ++col) {
                assertEquals(s.getSlotCard(i, col).toByte(), r.getSlotCard(i, col).toByte());
            }
            assertEquals(s.getDeckSize(i), r.getDeckSize(i));
            assertEquals(s.getPileSize(i), r.getPileSize(i));
            for (int k = 0; k < s.getPileSize(i); ++k) {
                assertEquals(s.getPileCard(i, k).toByte(), r.getPileCard(i, k).toByte());
            }
        }
        assertEquals(s.getSlotCard(1, 0).toByte(), r.getSlotCard(1, 0).toByte());
    }

    @Test
    public void playAgainstTheRuleIsRefusedAndChangesNothing() {
        // row 0: a 6 and a 7; pile 0 shows a 10, pile 1 is empty
        GameState2 s = board("FG22K222", "B", "C", "H", "");
        // Snapshot of the whole layout, so the refused plays can be shown to change nothing.
        byte[] before = s.toBytes();
        assertFalse(s.playCard(0, 0, 0)); // 6 on 10: a gap of two
        assertFalse(s.playCard(0, 1, 1)); // nothing to play on
        assertArrayEquals(before, s.toBytes());

        assertTrue(s.playCard(0, 1, 0)); // 7 on 10
        assertNull(s.getSlotCard(0, 1));
        assertEquals('G', s.getPileCard(0, 1).toByte());
    }

    @Test
    public void collectPilesGivesTheChosenPileToTheChooser() {
        GameState2 s = new GameState2();
        s.dealCards();
        for (int k = 0; k < 10; ++k) {
            s.turnTopCards();
        }
        String[] p = parts(s);
        // player 1 chooses pile 0; player 0 gets pile 1; both added to what their decks hold
        s.collectPiles(1, 0);
        String[] q = parts(s);
        // p[2] is deck 1 and p[3] pile 0; sorted because the order in which pile cards join a deck
        // is not fixed here.
        assertEquals(sorted(p[2] + p[3]), sorted(q[2]));
        assertEquals(sorted(p[1] + p[4]), sorted(q[1]));
        assertEquals("", q[3] + q[4]);
        // replace drops any "2" a vacant slot would add, so exactly the 40 cards are compared.
        assertEquals(ALL_CARDS, sorted(String.join("", q).replace("2", "")));
    }

    @Test
    public void winnerOnlyOnceSlotsAndDeckAreEmpty() {
        // row 0: a 7 in a slot, no deck; row 1: no slot card, a 1 left in the deck
        GameState2 s = board("G2222222", "", "A", "H", "B");
        assertEquals(-1, s.getWinner());
        // Moves deck 1's only card, the 1, into row 1's slot 0, so row 1 still holds a card and
        // nobody has won.
        s.drawCard(1, 0);
        assertEquals(-1, s.getWinner());
        assertTrue(s.playCard(1, 0, 1)); // 1 on 2
        assertEquals(1, s.getWinner());

        // Fresh board: row 0 wins as soon as its lone slot card is played, since deck 0 is already
        // empty.
        s = board("G2222222", "", "A", "H", "B");
        assertTrue(s.playCard(0, 0, 0)); // 7 on 10
        assertEquals(0, s.getWinner());
    }
}
