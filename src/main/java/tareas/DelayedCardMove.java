/*
 * Holds every argument of one cover-and-move animation so it can be posted as a Runnable and run
 * later. run passes them unchanged to RapidoActivity.startCoverCard, so each instance replays one
 * card move.
 */
package tareas;

import ixrabex.rapido.actividades.RapidoActivity;
import vistas.CardImageView;

/**
 * Covers a card of a discard pile and carries it to a draw pile, when its turn comes.
 */
public class DelayedCardMove implements Runnable {
    private final RapidoActivity activity;
    private final CardImageView card;
    /**
     * Source pile and position, then target pile and position, in the order startCoverCard takes
     * them.
     */
    private final int fromPile, fromIndex, toPile, toIndex;

    public DelayedCardMove(RapidoActivity activity, CardImageView card, int fromPile, int fromIndex, int toPile, int toIndex) {
        this.activity = activity;
        this.card = card;
        this.fromPile = fromPile;
        this.fromIndex = fromIndex;
        this.toPile = toPile;
        this.toIndex = toIndex;
    }

    @Override
    public void run() {
        RapidoActivity.startCoverCard(activity, card, fromPile, fromIndex, toPile, toIndex);
    }
}
