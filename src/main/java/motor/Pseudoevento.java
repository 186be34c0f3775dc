/*
 * Carries one bot move from the code that plans it to the code that plays it: a type fixed at
 * construction, plus an origin, a destination and a card filled in through setters as that type
 * needs them.
 */
package motor;

import cartas.Card;

/**
 * One move of the bot. Types: 0 nothing, 1 move the open hand (to a column or slot, or to the deck
 * when the destination is -1), 2 carry a card to a column or slot, 3 carry a card to a discard
 * pile, 4 carry out the move before it, 5 a refused play to be taken back.
 */
public class Pseudoevento {
    /**
     * Fixed at construction; origin, destination and card are the only parts that change
     * afterwards.
     */
    private final int tipo;
    // -1 is no slot: the deck or draw pile
    private int origen = -1;
    private int destino = -1;
    /**
     * Stays null until setCarta is called.
     */
    private Card carta;

    public Pseudoevento(int tipo) {
        this.tipo = tipo;
    }

    public int getTipo() {
        return tipo;
    }

    public int getOrigen() {
        return origen;
    }

    public void setOrigen(int origen) {
        this.origen = origen;
    }

    public int getDestino() {
        return destino;
    }

    public void setDestino(int destino) {
        this.destino = destino;
    }

    public Card getCarta() {
        return carta;
    }

    public void setCarta(Card carta) {
        this.carta = carta;
    }
}
