/*
 * Holds every argument of one collect animation so it can be posted as a Runnable and run later.
 * run hands them unchanged to RapidoClasicoActivity.animateCollectedCard, so each instance replays
 * exactly one card move.
 */
package tareas;

import ixrabex.rapido.actividades.RapidoClasicoActivity;
import vistas.CardImageView;

/**
 * Covers a card of a play pile and carries it to a deck, when its turn comes.
 */
public class CardCollectTask implements Runnable {
    private final RapidoClasicoActivity activity;
    private final CardImageView card;
    /**
     * Source pile and position, then target deck and position, in the order animateCollectedCard
     * takes them.
     */
    private final int pile, pileIndex, deck, deckIndex;

    public CardCollectTask(RapidoClasicoActivity activity, CardImageView card, int pile, int pileIndex, int deck, int deckIndex) {
        this.activity = activity;
        this.card = card;
        this.pile = pile;
        this.pileIndex = pileIndex;
        this.deck = deck;
        this.deckIndex = deckIndex;
    }

    @Override
    public void run() {
        RapidoClasicoActivity.animateCollectedCard(activity, card, pile, pileIndex, deck, deckIndex);
    }
}
