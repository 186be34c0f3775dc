/*
 * Builds either a full deck from the 40 consecutive card bytes or an empty one. It shuffles in
 * place and hands cards out from the end of its list. GameState also uses an empty deck as a
 * buffer for shuffling a pile.
 */
package cartas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A pile of cards whose top is the end of the list.
 */
public class Deck {
    private final List<Card> cards = new ArrayList<Card>();

    // a full deck of the 40 cards, or an empty one
    public Deck(boolean empty) {
        if (!empty) {
            for (byte data = 'A'; data < 'A' + 40; ++data) {
                cards.add(new Card(data));
            }
        }
    }

    public void shuffle() {
        Collections.shuffle(cards);
    }

    // the cards left, bottom first
    public List<Card> cards() {
        return new ArrayList<Card>(cards);
    }

    // take the top card off
    public Card draw() {
        // On an empty deck the index is -1, and remove throws.
        return cards.remove(cards.size() - 1);
    }

    // copy the given cards in, on top of what the deck holds
    public void load(List<Card> newCards) {
        cards.addAll(newCards);
    }
}
