/*
 * Checks GameState by building boards from its saved layout of 13 separator-joined parts, acting
 * on them with deal, draw, play and discard-assignment calls, and reading results through getters
 * or by splitting toBytes() again. Stacks and piles are compared as sorted card strings wherever
 * only membership is fixed. Each test builds its own board, so no state is shared between them.
 */
package juego;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class GameStateTest {
    private static final String ALL_CARDS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefgh";

    // a board loaded from the toBytes() layout, as a saved game is: 8 stacks (row 0 then row 1),
    // 2 draw piles, 2 discards (each bottom first), then 8 flags ('T' face up, 'F' not);
    // "2" is the separator byte 50
    private static GameState board(String... parts) {
        return new GameState(String.join("2", parts).getBytes());
    }

    // the saved layout split back into its 13 parts
    private static String[] parts(GameState s) {
        // Limit -1 keeps empty stacks and piles as empty strings, so the parts always line up at
        // the same indexes.
        return new String(s.toBytes()).split("2", -1);
    }

    private static String sorted(String cards) {
        char[] c = cards.toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    @Test
    public void dealGivesTenCardsAPlayerInColumnsOfOneToFour() {
        GameState s = new GameState();
        s.deal();
        for (int row = 0; row < 2; ++row) {
            for (int col = 0; col < 4; ++col) {
                // Column c holds c + 1 cards, 1+2+3+4 = 10, plus 10 in the draw pile: 20 each, 40
                // in all.
                assertEquals(col + 1, s.getPileSize(row, col));
                assertTrue(s.isTopFaceUp(row, col));
            }
            assertEquals(10, s.getDrawPileSize(row));
        }
        // The first 12 parts hold every card once; part 12 is the flags, whose 'T' and 'F' would
        // be miscounted as cards.
        assertEquals(ALL_CARDS, sorted(String.join("", Arrays.copyOf(parts(s), 12))));
    }

    @Test
    public void dealtBoardSurvivesTheSavedString() {
        // Bottom first: K (a 1) is on top and goes alone to column 0; after ten are dealt, J, a
        // 12, tops what is left and is drawn, and a 1 plays on a 12 since the order wraps.
        GameState s = board("", "", "", "", "", "", "", "",
                "ABCDEFGHIJTLMNOPQRSK", "UVWXYZ[\\]^_`abcdefgh", "", "", "FFFFFFFF");
        s.deal();
        s.drawCards();
        // the 1 dealt alone in row 0, column 0 goes on the 12 drawn: that column turns face down
        assertTrue(s.playCard(0, 0, 0));

        GameState r = new GameState(new String(s.toBytes()).getBytes());
        assertArrayEquals(parts(s), parts(r));
        // Column 0 is now empty, and an empty column reports its top as not face up.
        assertFalse(r.isTopFaceUp(0, 0));
        for (int i = 0; i < 2; ++i) {
            for (int col = 0; col < 4; ++col) {
                assertEquals(s.getPileSize(i, col), r.getPileSize(i, col));
                assertEquals(s.isTopFaceUp(i, col), r.isTopFaceUp(i, col));
            }
            assertEquals(s.getDrawPileSize(i), r.getDrawPileSize(i));
            assertEquals(s.getDiscardPileSize(i), r.getDiscardPileSize(i));
            for (int k = 0; k < s.getDiscardPileSize(i); ++k) {
                assertEquals(s.getDiscardCard(i, k).toByte(), r.getDiscardCard(i, k).toByte());
            }
        }
    }

    @Test
    public void playAgainstTheRuleIsRefusedAndChangesNothing() {
        // row 0: a 7 in column 0, a 6 over a 1 in column 1; discard 0 shows a 10, discard 1 is empty
        GameState s = board("G", "AF", "", "", "K", "", "", "", "B", "C", "H", "", "TTFFTFFF");
        byte[] before = s.toBytes();
        assertFalse(s.playCard(0, 1, 0)); // 6 on 10: a gap of two
        assertFalse(s.playCard(0, 0, 1)); // nothing to play on
        assertArrayEquals(before, s.toBytes());

        assertTrue(s.playCard(0, 0, 0)); // 7 on 10
        assertEquals(0, s.getPileSize(0, 0));
        assertFalse(s.isTopFaceUp(0, 0));
        assertEquals('G', s.getDiscardCard(0, 1).toByte());
    }

    @Test
    public void assignDiscardPilesGivesTheChosenPileToTheChooser() {
        GameState s = new GameState();
        s.deal();
        for (int k = 0; k < 7; ++k) {
            s.drawCards();
        }
        String[] p = parts(s);
        // player 1 chooses discard 0; player 0 gets discard 1; both added to what they hold
        s.assignDiscardPiles(1, 0);
        String[] q = parts(s);
        // Parts 8 and 9 are the draw piles, 10 and 11 the discards: draw pile 1 gains discard 0,
        // draw pile 0 gains discard 1.
        assertEquals(sorted(p[9] + p[10]), sorted(q[9]));
        assertEquals(sorted(p[8] + p[11]), sorted(q[8]));
        assertEquals("", q[10] + q[11]);
        assertEquals(ALL_CARDS, sorted(String.join("", Arrays.copyOf(q, 12))));
    }

    @Test
    public void winnerOnlyOnceARowIsEmpty() {
        // row 0 holds a 7, row 1 a 12; draw piles are not part of the row
        String[] layout = {"", "", "G", "", "", "", "", "J", "BC", "DE", "H", "K", "FFTFFFFT"};
        GameState s = board(layout);
        assertEquals(-1, s.getWinner());
        assertTrue(s.playCard(1, 3, 1)); // 12 on 1
        // Row 1 wins although draw pile 1 still holds D and E.
        assertEquals(1, s.getWinner());

        // A fresh board from the same strings, so this case starts without the first play.
        s = board(layout);
        assertTrue(s.playCard(0, 2, 0)); // 7 on 10
        assertEquals(0, s.getWinner());
    }
}
