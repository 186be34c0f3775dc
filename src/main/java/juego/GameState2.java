/*
 * Models the same two-player game on a grid of single-card cells, with a stock and a discard per
 * row kept as lists whose end is the top. The constructor splits a shuffled 40-card deck between
 * the two stocks, and dealCards() and drawCard() fill cells from a row's stock. turnTopCards()
 * flips one card from each stock onto its discard, and playCard() moves a cell's card onto either
 * discard when the values are adjacent. A vacant cell is null, so there are no selection flags.
 * returnSlotCards() and collectPiles() send cards back to the stocks, and toBytes() and the
 * byte-array constructor round-trip the state.
 */
package juego;

import java.util.ArrayList;
import java.util.List;
import cartas.Card;
import cartas.Deck;

/**
 * Card grid: 2 rows and 4 columns
 *
 * 8 cells for cards
 * [
 *   [(0,0),(0,1),(0,2),(0,3)]
 *   [(1,0),(1,1),(1,2),(1,3)]
 * ]
 * Each row has its own stock pile and discard pile
 */
public class GameState2 {
    // byte value marking an empty cell or the end of a pile in the serialized state
    private static final byte SEPARATOR = 50;

    /**
     * A null cell is vacant. Card.toByte() must never produce SEPARATOR, or a card would read back
     * as a vacant cell or end a pile early.
     */
    private final Card[][] grid;
    /**
     * One stock per row, with the top at the list end, which drawCard, dealCards and turnTopCards
     * all take from.
     */
    private final List<Card>[] stock;
    /**
     * One discard per row, with the top at the list end; playCard compares against that top.
     */
    private final List<Card>[] discards;

    public GameState2() {
        // board construction
        this.grid = new Card[2][4];
        // The grid starts with every cell null, meaning vacant. The List arrays are raw because
        // Java cannot create generic arrays.
        this.stock = new List[2];
        this.discards = new List[2];

        // board initialization
        for (int i=0; i<2; ++i) {
            discards[i] = new ArrayList<Card>();
            stock[i] = new ArrayList<Card>();
        }

        // create and shuffle deck of cards and place them alternatively in the stock piles
        final Deck deck = new Deck(false);
        // With 40 cards the loop below gives each stock 20, alternating. The grid stays vacant
        // until cards are dealt or drawn.
        deck.shuffle();

        final List<Card> deckCards = deck.cards();
        final int deckSize = deckCards.size();
        // The size is read once before drawing. Even draws go to stock 0 and odd draws to stock 1.
        for (int i=0; i<deckSize; ++i) {
            stock[i % 2].add(deck.draw());
        }
    }

    /**
     * Try to fill in a grid cell from its respective stock pile
     * if cell is empty and the respective stock pile is not, get a card
     * @param playerRow player row of the grid
     * @param col position of the cell in the player's row
     * @return the obtained card or null (occupied cell or empty stock pile)
     */
    public Card drawCard(int playerRow, int col) {
        // An occupied cell keeps its card, and the stock stays untouched.
        if (grid[playerRow][col] == null && !stock[playerRow].isEmpty()) {
            // Example: with 5 cards in stock 0 and cell (0,2) vacant, the cell gets the stock's
            // last card and 4 remain.
            final Card topCard = stock[playerRow].remove(stock[playerRow].size() - 1);
            grid[playerRow][col] = topCard;
            return topCard;
        }
        // Null means either the cell was occupied or the stock was empty, and the result does not
        // tell which.
        return null;
    }

    /**
     * Move the discards back to the two stock piles, and redeal
     * @param stockPile1 the stock pile receiving discard1
     * @param discard1 the discard pile moved into stockPile1
     */
    public void collectPiles(int stockPile1, int discard1) {
        // Both indices are expected to be 0 or 1, and the other pile and discard are their
        // complements, so (0, 1) crosses the discards over.
        final int stockPile2 = (stockPile1 == 0) ? 1 : 0;
        final int discard2 = (discard1 == 0) ? 1 : 0;
        // Example: (1, 0) sends discard 0 to stock 1 and discard 1 to stock 0.
        stock[stockPile1].addAll(discards[discard1]);
        stock[stockPile2].addAll(discards[discard2]);
        // The discards are cleared only after both copies, so every discarded card ends up in a
        // stock.
        discards[0].clear();
        discards[1].clear();

        for (int i=0; i<2; ++i) {
            // An empty Deck serves as a shuffle buffer for each stock separately, so no card
            // crosses between stocks here.
            final Deck deck = new Deck(true);
            deck.load(stock[i]);
            deck.shuffle();
            // After load the deck holds its own list, so clearing the stock first does not lose
            // the cards copied back next.
            stock[i].clear();
            stock[i].addAll(deck.cards());
        }
    }

    /**
     * Get the last row whose grid cells and stock pile are all empty
     * @return its number, a -1 if none
     */
    public int getWinner() {
        // A row with vacant cells but cards left in its stock does not count. Example: row 0 all
        // vacant with an empty stock while row 1 still holds cards gives 0.
        int ret = -1;
        for (int i=0; i<2; ++i) {
            boolean empty = true;
            for (int j=0; j<4; ++j) {
                if (grid[i][j] != null) {
                    empty = false;
                    break;
                }
            }
            // A row counts as empty only when all its cells are vacant and its stock is exhausted
            // too. Row 1 wins when both rows qualify.
            if (stock[i].isEmpty() && empty) {
                ret = i;
            }
        }
        return ret;
    }

    /**
     * Get the card from the indicated discard at the given index
     * @param discardIndex 0 for first player discard, 1 for second player discard
     * @param offset index of the card in the discard pile
     * @return the card, or null if the discard has no card at that index
     */
    public Card getPileCard(int discardIndex, int offset) {
        final List<Card> discard = discards[discardIndex];
        // Offset 0 is the bottom card. A negative offset still throws.
        if (discard.size() <= offset) {
            return null;
        }
        // Offset size - 1 is the discard's top card.
        return discard.get(offset);
    }

    /**
     * Get a grid cell content, might be null
     * @param row row position in the grid
     * @param col column position of the grid
     * @return a card, or null if the cell is vacant
     */
    public Card getSlotCard(int row, int col) {
        // Returns the cell's card without removing it, or null for a vacant cell.
        return grid[row][col];
    }

    /**
     * Get the board state as a byte array
     * the state is:
     *   [2][4] grid cards
     *   [2] stock piles of cards left
     *   [2] discards
     * the sequence of value is:
     *   [0][0] [0][1] [0][2] [0][3] [1][0] [1][1] [1][2] [1][3] (SEPARATOR for an empty cell)
     *   stock[0] SEPARATOR stock[1] SEPARATOR
     *   discard[0] SEPARATOR discard[1] SEPARATOR
     */
    public byte[] toBytes() {
        // The size is 8 fixed cell bytes, plus one byte per pile card, plus 4 separators. Stocks
        // of 10 and 12 with discards of 3 and 1 give 8 + 26 + 4 = 38 bytes.
        byte[] sb = new byte[
                8 + // 4 * 2 grid cells
                stock[0].size() + 1 +
                stock[1].size() + 1 +
                discards[0].size() + 1 +
                discards[1].size() + 1
        ];

        // The grid section is a fixed 8 bytes, so the reader takes it by position before the
        // separator-terminated piles.
        int idx = 0;

        // grid cards
        for (int i=0; i<2; ++i) {
            for (int j=0; j<4; ++j) {
                final Card card = grid[i][j];
                if (card == null) {
                    // A vacant cell takes the separator byte, which keeps the grid section at
                    // exactly 8 bytes.
                    sb[idx++] = SEPARATOR;
                }
                else {
                    sb[idx++] = card.toByte();
                }
            }
        }

        // stock cards
        for (int i=0; i<2; ++i) {
            for (Card card : stock[i]) {
                sb[idx++] = card.toByte();
            }
            // The separator follows every pile, empty or not, so an empty stock is a single
            // separator byte.
            sb[idx++] = SEPARATOR;
        }

        // discards
        for (int i=0; i<2; ++i) {
            for (Card card : discards[i]) {
                sb[idx++] = card.toByte();
            }
            sb[idx++] = SEPARATOR;
        }

        // idx now equals the array length when the size sum above matches what was written.
        return sb;
    }

    /**
     * Clearly empty the indicated grid cell, if its card can be dropped at the indicated discard
     * @param gridRow row of the grid cell
     * @param gridCol column of the grid cell
     * @param discardRow discard pile to drop the card into
     * @return true if dropped into the discard indicated
     */
    public boolean playCard(int gridRow, int gridCol, int discardRow) {
        final List<Card> discard = discards[discardRow];
        // The discard is checked first, so a vacant cell with an empty discard returns false
        // without reading the cell.
        if (discard.isEmpty()) {
            return false;
        }

        // The cell must hold a card, because calling canPlayOn on a null cell throws
        // NullPointerException.
        final Card card = grid[gridRow][gridCol];
        final Card discardCard = discard.get(discard.size() - 1);
        if (card.canPlayOn(discardCard)) {
            // Example: a 7 in the cell plays on a 6 or a 10 on top of the discard. The cell
            // becomes vacant, and the card is the new discard top.
            grid[gridRow][gridCol] = null;
            discards[discardRow].add(card);
            return true;
        }

        return false;
    }

    /**
     * Move the card of the indicated grid row cell to another position
     * target position must be free in the same row
     * @param row player row of the grid
     * @param fromPos origin cell position in the player's row
     * @param toPos new cell position in the player's row
     */
    public void moveSlotCard(int row, int fromPos, int toPos) {
        // Nothing happens if the source is vacant or the target is occupied, so no card is
        // overwritten.
        if (grid[row][fromPos] != null && grid[row][toPos] == null) {
            // The card object itself moves, and the source becomes vacant.
            grid[row][toPos] = grid[row][fromPos];
            grid[row][fromPos] = null;
        }
    }

    /**
     * Move a card from both stock piles into their respective discard pile
     * @return the drawn cards, [0] for stock pile 0 and [1] for stock pile 1
     *    if any of the piles is empty, null at that index
     */
    public Card[] turnTopCards() {
        // Starts as two nulls, and an entry is filled only when its stock had a card.
        final Card[] cards = new Card[2];
        for (int i=0; i<2; ++i) {
            if (stock[i].size() > 0) {
                // The end of the list is the pile top. An empty stock leaves null at its index.
                cards[i] = stock[i].remove(stock[i].size() - 1);
                // The turned card becomes the discard top that playCard compares against.
                discards[i].add(cards[i]);
            }
        }
        return cards;
    }

    /**
     * Get the number of cards in the indicated discard pile
     * @param discardIndex player number whose discard corresponds
     * @return size
     */
    public int getPileSize(int discardIndex) {
        return discards[discardIndex].size();
    }

    /**
     * Get the number of cards in the indicated stock pile
     * @param player number who owns the stock
     * @return size of the stock pile
     */
    public int getDeckSize(int player) {
        return stock[player].size();
    }

    /**
     * Collect all the cards in the board grid and move them to their respective stock decks
     */
    public void returnSlotCards() {
        for (int i=0; i<2; ++i) {
            for (int j=0; j<4; ++j) {
                // Cards are appended row by row with column 3 ending on top. Vacant cells are
                // skipped.
                final Card card = grid[i][j];
                if (card != null) {
                    // A returned card goes on top of its own row's stock, so the next draw from
                    // that row takes it back first.
                    stock[i].add(card);
                    grid[i][j] = null;
                }
            }
        }
    }

    /**
     * Deal cards from each stock pile into each grid row, 8 cards in total
     */
    public void dealCards() {
        // Example: with both stocks full this takes four cards from each, filling cells in the
        // order (0,0), (1,0), (0,1), (1,1) and so on.
        for (int j=0; j<4; ++j) {
            for (int i = 0; i < 2; ++i) {
                // Cells are assigned without checking, so an occupied cell is overwritten. With an
                // empty stock, the cell keeps its previous value. Rows alternate within each
                // column.
                if (!stock[i].isEmpty()) {
                    final Card topCard = stock[i].remove(stock[i].size() - 1);
                    grid[i][j] = topCard;
                }
            }
        }
    }

    /**
     * Create a grid board from serialized data bytes
     * @param data the serialized board state
     */
    public GameState2(byte data[]) {
        // board construction
        this.grid = new Card[2][4];
        this.stock = new List[2];
        this.discards = new List[2];

        // board initialization
        for (int i=0; i<2; ++i) {
            discards[i] = new ArrayList<Card>();
            stock[i] = new ArrayList<Card>();
        }

        // The data must follow toBytes(): the first 8 bytes are cells, then come the
        // separator-terminated piles. A missing separator runs past the end and throws.
        int idx = 0;

        // fill in the grid cards
        for (int i=0; i<2; ++i) {
            for (int j=0; j<4; ++j) {
                // A separator byte restores a vacant cell, and any other byte becomes a card by
                // subtracting 'A'.
                grid[i][j] = (data[idx] == SEPARATOR) ? null : new Card(data[idx]);
                ++idx;
            }
        }

        // fill in the stock decks
        for (int i=0; i<2; ++i) {
            // Each loop reads card bytes up to the separator, and the ++idx after it skips that
            // separator, so an empty pile is a lone separator.
            while (data[idx] != SEPARATOR) {
                stock[i].add(new Card(data[idx]));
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
    }

}
