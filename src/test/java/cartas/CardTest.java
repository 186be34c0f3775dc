/*
 * Checks Card.canPlayOn at the edges of its value circle. Neighbouring values play both ways
 * across the 7–10 and 12–1 joins, while gaps of two and equal values are refused, whatever the
 * suits.
 */
package cartas;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CardTest {

    // the card of the given value (1..7, 10, 11, 12) in the given suit
    private static Card card(int suit, int value) {
        // Values 1..7 map to offsets 0..6 and 10..12 map to 7..9, ten per suit; for example,
        // card(2, 10) is 'A' + 20 + 7.
        return new Card((byte) ('A' + suit * 10 + (value <= 7 ? value - 1 : value - 3)));
    }

    @Test
    public void playRuleAtItsEdges() {
        // 7 and 10 are next to each other, both ways, whatever the suits
        assertTrue(card(0, 7).canPlayOn(card(3, 10)));
        assertTrue(card(2, 10).canPlayOn(card(1, 7)));
        // 12 and 1 close the circle, both ways
        assertTrue(card(1, 12).canPlayOn(card(2, 1)));
        assertTrue(card(3, 1).canPlayOn(card(0, 12)));
        // a gap of two is refused, also across the 7-10 and 12-1 joins
        assertFalse(card(0, 6).canPlayOn(card(1, 10)));
        assertFalse(card(2, 7).canPlayOn(card(3, 11)));
        assertFalse(card(1, 11).canPlayOn(card(0, 1)));
        assertFalse(card(3, 12).canPlayOn(card(2, 2)));
        assertFalse(card(0, 3).canPlayOn(card(0, 5)));
        // the same value is refused
        assertFalse(card(0, 7).canPlayOn(card(1, 7)));
    }
}
