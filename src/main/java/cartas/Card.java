/*
 * Wraps a card index derived from its byte and turns it back into that byte. It decides whether a
 * card can be played by comparing value positions within a suit, ignoring the suit.
 */
package cartas;

/**
 * A card of the 40-card Spanish deck: four suits, values 1 to 7, 10, 11 and 12.
 *
 * Each card is kept as its own printable byte, 'A' for the first card up to 'h' for the last, so a
 * saved game survives new String(bytes) and getBytes(), and no card is the boards' separator 50.
 */
public class Card {
    private static final byte FIRST = 'A';
    private static final int VALUES_PER_SUIT = 10;

    // 0..39: suit * 10 + position of the value in 1..7, 10, 11, 12
    private final int index;

    public Card(byte data) {
        this.index = data - FIRST;
    }

    public byte toByte() {
        return (byte) (FIRST + index);
    }

    // the one play rule: the values are next to each other in 1..7, 10, 11, 12, and 12 and 1 are
    // next to each other too; suits do not matter
    public boolean canPlayOn(Card other) {
        // The modulo drops the suit: indices 13 and 4 give positions 3 and 4, a gap of 1, and
        // positions 9 and 0 give a gap of 9, which also counts.
        final int gap = Math.abs(index % VALUES_PER_SUIT - other.index % VALUES_PER_SUIT);
        return gap == 1 || gap == VALUES_PER_SUIT - 1;
    }
}
