/*
 * Keeps a table view's image in step with the card it holds. setCarta stores the card and loads
 * its face drawable, and setCartaTapada drops it and loads the back. Both set the rotation to 180
 * or 0 degrees from girada.
 */
package vistas;

import android.content.Context;
import android.widget.ImageView;

import cartas.Card;
import ixrabex.rapido.R;

/**
 * The view of one card on the table: its face while it holds a card, its back otherwise.
 */
public class CardImageView extends ImageView {
    private Card carta;

    public CardImageView(Context context) {
        super(context);
    }

    // keep the card and show its face, turned upside down when girada
    public void setCarta(Card carta, boolean girada) {
        this.carta = carta;
        // one face a card, drawable carta_<its byte>
        setImageResource(getResources().getIdentifier("carta_" + carta.toByte(), "drawable", getContext().getPackageName()));
        setRotation(girada ? 180 : 0);
    }

    // null while the card is face down
    public Card getCarta() {
        return carta;
    }

    // forget the card and show the back, turned upside down when girada
    public void setCartaTapada(boolean girada) {
        carta = null;
        setImageResource(R.drawable.dorso);
        setRotation(girada ? 180 : 0);
    }
}
