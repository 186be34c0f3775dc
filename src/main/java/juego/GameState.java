/*
 * Models a two-player board where each row owns four card stacks, a draw pile and a discard, all
 * lists whose end is the top. The constructor splits a shuffled 40-card deck between the two draw
 * piles, and deal() lays cards from them into the stacks. drawCards() turns one card from each
 * pile onto its discard, and playCard() moves a stack top onto either discard when the values are
 * adjacent. Selection flags track revealed stack tops: deal, revealTopCard and moveCard set them,
 * while playCard and moveCard clear them. Between rounds the collect methods and
 * assignDiscardPiles return cards to the draw piles, and toBytes() and the byte-array constructor
 * round-trip the whole state.
 */
package juego;

import java.util.ArrayList;
import java.util.List;
import cartas.Card;
import cartas.Deck;

/**
 * Card stacks: 2 rows and 4 columns
 *
 * 8 stack positions
 * [
 *   [(0,0),(0,1),(0,2),(0,3)]
 *   [(1,0),(1,1),(1,2),(1,3)]
 * ]
 * Each row has its own draw pile and discard pile
 */
public class GameState {
    // byte values used in the serialized state
    private static final byte SEPARATOR = 50;
    /**
     * Card.toByte() must never produce SEPARATOR, or the parser ends a pile early. Flag bytes only
     * follow the last separator, so their values may match card bytes.
     */
    private static final byte SELECTED = 84;
    private static final byte FREE = 70;

    /**
     * Every list is created in the constructors and never replaced, so rows and piles 0..1 and
     * columns 0..3 always hold a list.
     */
    private final List<Card>[][] stacks;
    /**
     * Parallel to stacks: true means that position's top card was revealed or moved there, and a
     * fresh board starts with every flag false.
     */
    private final boolean[][] selected;
    /**
     * One pile per row, with the top at the list end, which drawCards, deal and the collect
     * methods all use.
     */
    private final List<Card>[] drawPiles;
    /**
     * One discard per row, with the top at the list end; playCard compares against that top, and
     * an empty discard accepts nothing.
     */
    private final List<Card>[] discards;

    public GameState() {
        // board construction
        this.stacks = new List[2][4];
        this.selected = new boolean[2][4];
        this.drawPiles = new List[2];
        this.discards = new List[2];

        // board initialization
        for (int i=0; i<2; ++i) {
            for (int j=0; j<4; ++j) {
                stacks[i][j] = new ArrayList<Card>();
            }
            discards[i] = new ArrayList<Card>();
            drawPiles[i] = new ArrayList<Card>();
        }

        // create and shuffle deck of cards and place them alternatively in the draw piles
        final Deck deck = new Deck(false);
        // With 40 cards the loop below gives each draw pile 20. The stacks and discards stay empty
        // until deal() and drawCards() run.
        deck.shuffle();

        // and place it round-robin style in the draw piles
        final List<Card> deckCards = deck.cards();
        // The size is read once before drawing, so the loop count stays fixed while draw() removes
        // cards. Even draws go to pile 0 and odd draws to pile 1, so 5 cards give piles of 3 and
        // 2.
        final int deckSize = deckCards.size();
        for (int i=0; i<deckSize; ++i) {
            drawPiles[i % 2].add(deck.draw());
        }
    }

    // move the discards back to the two decks, and redeal
    public void assignDiscardPiles(int drawPile1, int discard1) {
        // Both indices are expected to be 0 or 1, and the partner index is the other one. Passing
        // (0, 1) crosses the piles: discard 1 feeds draw pile 0 and discard 0 feeds draw pile 1.
        drawPiles[drawPile1].addAll(discards[discard1]);
        final int drawPile2 = (drawPile1 == 0) ? 1 : 0;
        final int discard2 = (discard1 == 0) ? 1 : 0;
        drawPiles[drawPile2].addAll(discards[discard2]);
        // Both discards are cleared only after both have been copied, so no card is lost whichever
        // pairing is passed.
        discards[0].clear();
        discards[1].clear();

        // Each pile is reshuffled on its own, so no card crosses between piles here.
        for (int i=0; i<2; ++i) {
            // An empty Deck serves only as a shuffle buffer: load copies the pile in, shuffle
            // reorders it, and cards() returns the new order to refill the list.
            final Deck deck = new Deck(true);
            deck.load(drawPiles[i]);
            deck.shuffle();
            // After load the deck holds its own list, so clearing the pile here does not lose the
            // cards about to be copied back.
            drawPiles[i].clear();
            drawPiles[i].addAll(deck.cards());
        }
    }

    // check if location (row, col) position has been selected for a move
    public boolean isTopFaceUp(int row, int col) {
        // moveCard uses this flag to refuse a selected target; the flag says nothing about whether
        // the stack holds cards.
        return selected[row][col];
    }

    // return the number of the last stack row which has been completely dealt out
    // in case none is, then return -1
    public int getWinner() {
        // Row 1 is checked last and overwrites row 0, so 1 is returned when both rows are empty.
        // Draw piles are not considered.
        int ret = -1;
        // Example: row 0 empty and row 1 holding cards gives 0, and neither row empty gives -1.
        for (int i=0; i<2; ++i) {
            boolean empty = true;
            for (int j=0; j<4; ++j) {
                if (!stacks[i][j].isEmpty()) {
                    empty = false;
                    break;
                }
            }
            if (empty) {
                ret = i;
            }
        }
        return ret;
    }

    // get the card from the indicated discard at the given index, null if there is no such card
    public Card getDiscardCard(int discardIndex, int offset) {
        final List<Card> discard = discards[discardIndex];
        // Offset 0 is the bottom card and size - 1 the top. A negative offset still throws.
        if (discard.size() <= offset) {
            return null;
        }
        return discard.get(offset);
    }

    // get the board state as a byte array
    // the state is:
    //   [2][4] board stack cards
    //   [2] draw piles of cards left
    //   [2] discards
    //   selected flags
    // the sequence of value is:
    //   [0][0] SEPARATOR [0][1] SEPARATOR [0][2] SEPARATOR [0][3] SEPARATOR
    //   [1][0] SEPARATOR [1][1] SEPARATOR [1][2] SEPARATOR [1][3] SEPARATOR
    //   drawPile[0] SEPARATOR drawPile[1] SEPARATOR
    //   discard[0] SEPARATOR discard[1] SEPARATOR
    //   [0][0] SELECTED/FREE ... [1][3] SELECTED/FREE
    public byte[] toBytes() {
        // One byte per card, one separator per list (12 in all) and 8 flags. Empty stacks, draw
        // piles of 26 and 26 and empty discards give 52 + 12 + 8 = 72 bytes. The write order below
        // must match the byte-array constructor.
        byte[] sb = new byte[
            stacks[0][0].size() + 1 +
            stacks[0][1].size() + 1 +
            stacks[0][2].size() + 1 +
            stacks[0][3].size() + 1 +
            stacks[1][0].size() + 1 +
            stacks[1][1].size() + 1 +
            stacks[1][2].size() + 1 +
            stacks[1][3].size() + 1 +
            drawPiles[0].size() + 1 +
            drawPiles[1].size() + 1 +
            discards[0].size() + 1 +
            discards[1].size() + 1 +
            8 // 4 * 2 selection flags
        ];

        // idx ends equal to the array length only if the size sum above counts every list written
        // below.
        int idx = 0;

        // board stacks
        for (int i=0; i<2; ++i) {
            for (int j=0; j<4; ++j) {
                for (Card card : stacks[i][j]) {
                    sb[idx++] = card.toByte();
                }
                // The separator is written even after an empty stack, so each of the 12 lists
                // takes at least one byte and the reader can find where it ends.
                sb[idx++] = SEPARATOR;
            }
        }

        // draw piles
        for (int i=0; i<2; ++i) {
            for (Card card : drawPiles[i]) {
                sb[idx++] = card.toByte();
            }
            sb[idx++] = SEPARATOR;
        }

        // discards
        for (int i=0; i<2; ++i) {
            for (Card card : discards[i]) {
                sb[idx++] = card.toByte();
            }
            sb[idx++] = SEPARATOR;
        }

        // selection flags
        for (int i=0; i<2; ++i) {
            for (int j=0; j<4; ++j) {
                if (selected[i][j]) {
                    sb[idx++] = SELECTED;
                }
                else {
                    sb[idx++] = FREE;
                }
            }
        }

        return sb;
    }

    // check if the indicated stack row has cards in the indicated position
    public boolean hasCards(int row, int col) {
        return !stacks[row][col].isEmpty();
    }

    // try to move the top card of the indicated stack row to the discard
    // if corresponds, return true if a card has been moved
    public boolean playCard(int row, int pos, int discardRow) {
        // discardRow is independent of row, so a row's stack may play onto either discard.
        final List<Card> discard = discards[discardRow];
        // With no card on the discard there is nothing to play on, so nothing moves.
        if (discard.isEmpty()) {
            return false;
        }

        final List<Card> stack = stacks[row][pos];
        // The stack must hold a card, because get(-1) throws on an empty stack.
        final Card card = stack.get(stack.size() - 1);

        // the card must be playable on top of the discard
        if (card.canPlayOn(discard.get(discard.size() - 1))) {
            // Example: a 5 plays on a 4 or a 6, and a 1 plays on a 12. Card does not override
            // equals, so remove(card) finds this very object, the top taken above.
            stacks[row][pos].remove(card);
            discards[discardRow].add(card);
            // The selection is cleared even if cards remain under the moved one.
            selected[row][pos] = false;

            return true;
        }

        return false;
    }

    // try to select the top card of the indicated stack row position
    // return the card or null if the position is empty
    public Card revealTopCard(int row, int pos) {
        // An empty stack returns null and leaves its flag unchanged.
        if (!hasCards(row, pos)) {
            return null;
        }

        final List<Card> stack = stacks[row][pos];
        // The card stays on the stack; only its position is flagged.
        final Card card = stack.get(stack.size() - 1);

        // Other positions keep their flags, so several can be selected at once.
        selected[row][pos] = true;
        return card;
    }

    // move the top card of the indicated stack to another position
    // target position must not be selected, in the same row
    public void moveCard(int row, int fromPos, int toPos) {
        // Nothing happens when the source is empty or the target is selected. The source need not
        // be selected.
        if (!hasCards(row, fromPos) ||
                isTopFaceUp(row, toPos)) {
            return;
        }

        // The moved card lands on top of whatever the target already holds. The selection moves
        // with it, even when the source still has cards below.
        final List<Card> fromStack = stacks[row][fromPos];
        final Card top = fromStack.remove(fromStack.size() - 1);
        stacks[row][toPos].add(top);
        selected[row][fromPos] = false;
        selected[row][toPos] = true;
    }

    // move a card from both draw decks into their respective discard pile
    // returns the drawn cards, [0] for draw pile 0 and [1] for draw pile 1
    // if any of the decks is empty, null at that index
    public Card[] drawCards() {
        // Starts as two nulls, and only piles that still have cards fill their slot, so callers
        // must check each entry.
        final Card[] cards = new Card[2];
        for (int i=0; i<2; ++i) {
            if (drawPiles[i].size() > 0) {
                // The end of the list is the top of the pile. Each pile is drawn independently, so
                // one can be empty while the other still draws.
                cards[i] = drawPiles[i].remove(drawPiles[i].size() - 1);
                // The drawn card becomes the discard's new top, the card playCard then compares
                // against.
                discards[i].add(cards[i]);
            }
        }
        return cards;
    }

    // get the number of cards in the indicated discard pile
    public int getDiscardPileSize(int discardIndex) {
        return discards[discardIndex].size();
    }

    // get the number of cards in the indicated stack position
    public int getPileSize(int row, int col) {
        return stacks[row][col].size();
    }

    // get the amount of cards in the indicated draw pile
    public int getDrawPileSize(int drawIndex) {
        return drawPiles[drawIndex].size();
    }

    // collect all the cards in the board stacks and move them to their respective draw decks
    public void collectBothTableaus() {
        // Each row's stacks go to its own draw pile in column order, so column 3's cards end on
        // top.
        for (int i=0; i<2; ++i) {
            for (int j=0; j<4; ++j) {
                // Stack cards go on top of the pile, bottom card first. Selection flags are left
                // as they are.
                drawPiles[i].addAll(stacks[i][j]);
                stacks[i][j].clear();
            }
        }
    }

    // gather the cards of the row opposite to the empty one found by getWinner
    // into that opposite row's draw pile
    public void collectLoserTableau() {
        // A result of 1 gathers row 0 and a result of 0 gathers row 1. The empty row and all
        // selection flags are left as they are.
        final int emptyRow = getWinner();
        // Any result other than 0, including -1 for no empty row, gathers row 0.
        final int pileRow = (emptyRow == 0) ? 1 : 0;
        for (int j=0; j<4; ++j) {
            drawPiles[pileRow].addAll(stacks[pileRow][j]);
            stacks[pileRow][j].clear();
        }
    }

    // deal cards from each draw pile into the stacks of its row, column k receiving up to k + 1 cards
    // each column position holding cards is then flagged as selected
    public void deal() {
        // Pass j deals one card to each column from j to 3, alternating rows, so column k gets k +
        // 1 cards. That is 1 + 2 + 3 + 4 = 10 per row, or 20 in all with full piles. Cards are
        // added to whatever a stack already holds.
        for (int j=0; j<4; ++j) {
            // Pass order: pass 0 gives columns 0 to 3 one card each, pass 1 gives columns 1 to 3,
            // and pass 3 gives only column 3.
            for (int k=j; k<4; ++k) {
                for (int i = 0; i < 2; ++i) {
                    // An exhausted pile just skips its row while the other row keeps receiving
                    // cards, so the rows can end with different counts.
                    if (!drawPiles[i].isEmpty()) {
                        final Card topCard = drawPiles[i].get(drawPiles[i].size() - 1);
                        // Card keeps Object's equals, so remove(Object) finds this object by
                        // identity; it is the list's last element.
                        drawPiles[i].remove(topCard);
                        stacks[i][k].add(topCard);
                    }
                }
            }
            // Column j receives no cards after pass j, so its flag reflects its final content.
            selected[0][j] = !stacks[0][j].isEmpty();
            selected[1][j] = !stacks[1][j].isEmpty();
        }
    }

    // create a stack board from serialized data bytes
    public GameState(byte data[]) {
        // board construction
        this.stacks = new List[2][4];
        this.selected = new boolean[2][4];
        this.drawPiles = new List[2];
        this.discards = new List[2];

        // board initialization
        for (int i=0; i<2; ++i) {
            for (int j=0; j<4; ++j) {
                stacks[i][j] = new ArrayList<Card>();
            }
            discards[i] = new ArrayList<Card>();
            drawPiles[i] = new ArrayList<Card>();
        }

        // The data must follow the toBytes() layout exactly. A missing separator runs past the
        // array end and throws.
        int idx = 0;

        // fill in the board stacks
        for (int i=0; i<2; ++i) {
            for (int j=0; j<4; ++j) {
                // Each while loop reads card bytes up to the separator, and the ++idx after it
                // steps over that separator, so an empty list is a lone separator.
                while (data[idx] != SEPARATOR) {
                    // A card byte becomes index data - 'A', the inverse of toByte().
                    stacks[i][j].add(new Card(data[idx]));
                    ++idx;
                }
                ++idx;
            }
        }

        // fill in the draw piles
        for (int i=0; i<2; ++i) {
            while (data[idx] != SEPARATOR) {
                drawPiles[i].add(new Card(data[idx]));
                ++idx;
            }
            ++idx;
        }

        // fill in the discards
        for (int i=0; i<2; ++i) {
            while (data[idx] != SEPARATOR) {
                discards[i].add(new Card(data[idx]));
                ++idx;
            }
            ++idx;
        }

        // fill in the selected flags
        for (int i=0; i<2; ++i) {
            for (int j=0; j<4; ++j) {
                // A byte that is neither flag value leaves the position unselected.
                if (data[idx] == SELECTED) {
                    selected[i][j] = true;
                }
                else if (data[idx] == FREE) {
                    selected[i][j] = false;
                }
                // The index advances even past an unrecognised byte, so the 8 flags stay aligned
                // with their positions.
                ++idx;
            }
        }
    }
}
