/*
 * Chooses the bot's next moves as a list of Pseudoevento objects, given the event just received
 * and arrays describing the hand and the table. Both entry points switch on the incoming event's
 * type. For types 0, 1 and 4 they run the array-scanning helpers and emit events for the first
 * option that applies, while types 2, 3 and 5 are echoed, redirected or sent back. Every
 * non-default branch adds a type 4 event. The class holds no fields, so nothing is kept between
 * calls.
 */
package ixrabex.rapido.bot;

import java.util.ArrayList;
import java.util.List;

import motor.Estrategia;
import motor.Pseudoevento;

import cartas.Card;

public class EstrategiaRapidoBasica extends Estrategia {


    /**
     * Returns the index of the lowest value among slots flagged true, or -1 when none is flagged.
     * Ties keep the first slot because the comparison is strict. For example, flags
     * {false,true,true} with values {1,5,3} give 2, since slot 0 is skipped despite its lower
     * value.
     */
    private int findCheapestTrueIndex(boolean[] array, int[] values) {
        int index = -1;
        int valor_min = 100000;
        for(int i=0; i<array.length; i++) {
            if (array[i]) {
                if (values[i] < valor_min) {
                    valor_min = values[i];
                    index = i;
                }
            }
        }
        return index;
    }

    /**
     * Tries every hand slot against every table card, skipping nulls, and keeps the playable pair
     * whose hand card costs least; the table card's own cost plays no part. Returns {hand index,
     * table index}, or {-1,-1} if nothing can be played. Because the comparison is strict, ties go
     * to the lowest hand index, paired with the first table card that card fits.
     */
    private int[] findBestPair(Card[] hand, int[] costes_carta_jm, Card[] mesa){
        int[] result = {-1,-1};
        int valor_min_carta_mano = 100000;
        int cartas_mesa = mesa.length;
        for (int i = 0; i<hand.length; i++){
            for (int j = 0; j<cartas_mesa; j++){
                if (hand[i] != null && mesa[j] != null) {
                    if (hand[i].canPlayOn(mesa[j])){
                        if (costes_carta_jm[i] < valor_min_carta_mano){
                            result[0] = i;
                            result[1] = j;
                            valor_min_carta_mano = costes_carta_jm[i];
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Collects slots holding more than one card and slots holding none. A move is proposed only
     * when both lists are non-empty; otherwise {-1,-1} comes back.
     */
    private int[] findMoveToEmpty(int[] cartas_por_jugada, int[] costes_carta_jm){
        int[] result = {-1,-1};
        List<Integer> jugadas_multiples = new ArrayList<>();
        List<Integer> jugadas_nulas = new ArrayList<>();
        for (int i=0; i<cartas_por_jugada.length;i++) {
            if (cartas_por_jugada[i] > 1) {
                jugadas_multiples.add(i);
            }
            if (cartas_por_jugada[i] == 0) {
                jugadas_nulas.add(i);
            }
        }
        // The source is the cheapest multi-card slot and the target is the empty slot closest to
        // it, with ties going to the lower index. For example, counts {2,0,3,0} with costs
        // {5,1,2,9} give sources 0 and 2 costing 5 and 2, so 2 is chosen. Empties 1 and 3 are both
        // one away, so 1 wins, giving {2,1}.
        if (!jugadas_multiples.isEmpty() && !jugadas_nulas.isEmpty()) {
            int distancia = 100000;
            int valor_carta_min = 100000;
            for (int j : jugadas_multiples) {
                if (costes_carta_jm[j] < valor_carta_min) {
                    valor_carta_min = costes_carta_jm[j];
                    result[0] = j;
                }
            }
            for (int i : jugadas_nulas) {
                if (Math.abs(i - result[0]) < distancia) {
                    distancia = Math.abs(i - result[0]);
                    result[1] = i;
                }
            }
        }
        return result;
    }

    /**
     * Returns the index of the first null hand slot, or -1 when the hand is full.
     */
    private int findEmptySlot(Card[] hand){
        int indice = -1;
        for (int i = 0; i<hand.length; i++){
            if (hand[i] == null){
                indice = i;
                break;
            }
        }
        return indice;
    }

    /**
     * Turns the incoming event into the bot's next events. Types 0, 1 and 4 pick a fresh action,
     * type 2 is echoed, type 3 is checked against the discards and then redirected or sent back,
     * and type 5 is sent back to its origin. Any other type yields an empty list.
     */
    @Override
    public List elegirJugadas(Pseudoevento pseudoevento, Card[] hand, boolean[] covered, int[] heights, int[] distances, Card[] discards, Card[] opponent, boolean lastCard, boolean opponentLastCard){
        List<Pseudoevento> pseudoeventos = new ArrayList<>();
        int carta_elegida_hand;

        int accion = pseudoevento.getTipo();
        switch (accion) {
            case 0:
            case 1:
            case 4:
                // Obtenemos la mejor dupla
                int[] duplaElegida = findBestPair(hand, distances, discards);
                carta_elegida_hand = findCheapestTrueIndex(covered, distances);
                int[] movimientoAVacio = findMoveToEmpty(heights, distances);

                // Carta de la mano que coincide con una de la mesa
                if (duplaElegida[0] != -1) {
                    // This branch has the highest priority, a playable pair. It emits a type 1
                    // aimed at the hand slot, then a type 3 carrying that card from the slot to
                    // the matched discard, then a type 4.
                    Pseudoevento eventoSlot = new Pseudoevento(1);
                    eventoSlot.setDestino(duplaElegida[0]);
                    pseudoeventos.add(eventoSlot);
                    Pseudoevento eventoJugada = new Pseudoevento(3);
                    eventoJugada.setOrigen(duplaElegida[0]);
                    eventoJugada.setCarta(hand[duplaElegida[0]]);
                    eventoJugada.setDestino(duplaElegida[1]);
                    pseudoeventos.add(eventoJugada);
                    pseudoeventos.add(new Pseudoevento(4));
                } else if (carta_elegida_hand != -1) {
                    // Slot jugable de menor coste
                    Pseudoevento eventoSlot = new Pseudoevento(1);
                    eventoSlot.setDestino(carta_elegida_hand);
                    pseudoeventos.add(eventoSlot);
                    pseudoeventos.add(new Pseudoevento(4));
                    // Unlike the other branches, this one ends with a type 0 after the type 4.
                    pseudoeventos.add(new Pseudoevento(0));
                } else if (movimientoAVacio[0] != -1) {
                    // Movemos una carta de un slot con varias a uno vacío cercano
                    Pseudoevento eventoSlot = new Pseudoevento(1);
                    // Reached only when neither earlier search found anything. The type 2 event
                    // moves the card from the multi-card slot to the chosen empty slot.
                    eventoSlot.setDestino(movimientoAVacio[0]);
                    pseudoeventos.add(eventoSlot);
                    Pseudoevento eventoMovimiento = new Pseudoevento(2);
                    eventoMovimiento.setOrigen(movimientoAVacio[0]);
                    eventoMovimiento.setCarta(hand[movimientoAVacio[0]]);
                    eventoMovimiento.setDestino(movimientoAVacio[1]);
                    pseudoeventos.add(eventoMovimiento);
                    pseudoeventos.add(new Pseudoevento(4));
                } else {
                    // Last resort, with no destination set on the type 1 event.
                    pseudoeventos.add(new Pseudoevento(1));
                    pseudoeventos.add(new Pseudoevento(4));
                }
                break;
            case 2:
                pseudoeventos.add(pseudoevento);
                pseudoeventos.add(new Pseudoevento(4));
                break;
            case 3:
                boolean encontrada = false;
                int pos_carta = 0;
                // The destination must be a valid index into discards. The aimed slot is kept if
                // its card matches.
                int indice = pseudoevento.getDestino();
                Card carta = pseudoevento.getCarta();
                if (carta != null && (discards[indice]!=null && carta.canPlayOn(discards[indice]))) {
                    encontrada = true;
                    pos_carta = indice;
                }
                // A hit on the aimed pile is kept. Otherwise every pile is scanned and, since the
                // loop does not stop early, the last playable pile wins. A null card never
                // matches, so it always takes the return branch.
                if (!encontrada) {
                    for (int i=0; i<discards.length; i++){
                        if (carta != null && discards[i] != null && carta.canPlayOn(discards[i])){
                            encontrada = true;
                            pos_carta = i;
                        }
                    }
                }
                if (encontrada){
                    // The incoming event object itself is updated and added, not a new one.
                    pseudoevento.setDestino(pos_carta);
                    pseudoeventos.add(pseudoevento);
                    pseudoeventos.add(new Pseudoevento(4));
                } else{
                    // Sin coincidencia: la carta vuelve a su posición de origen
                    Pseudoevento eventoVuelta = new Pseudoevento(2);
                    eventoVuelta.setOrigen(pseudoevento.getOrigen());
                    eventoVuelta.setDestino(pseudoevento.getOrigen());
                    eventoVuelta.setCarta(carta);
                    pseudoeventos.add(eventoVuelta);
                    pseudoeventos.add(new Pseudoevento(4));
                }
                break;
            case 5:
                // Type 5 is never checked against the table. It always becomes a type 2 whose
                // origin and destination are both the card's origin.
                Pseudoevento eventoRetorno = new Pseudoevento(2);
                eventoRetorno.setOrigen(pseudoevento.getOrigen());
                eventoRetorno.setDestino(pseudoevento.getOrigen());
                eventoRetorno.setCarta(pseudoevento.getCarta());
                pseudoeventos.add(eventoRetorno);
                pseudoeventos.add(new Pseudoevento(4));
                break;
            default:
                break;
        }

        return pseudoeventos;
    }

    /**
     * Same as elegirJugadas except for types 0, 1 and 4. With no matching pair, it fills the first
     * empty hand slot, but only when cardsInDeck is true; otherwise it falls back to type 1 and
     * type 4.
     */
    @Override
    public List elegirJugadasConHuecos(Pseudoevento pseudoevento, Card[] hand, int[] distances, Card[] piles, Card[] opponent, boolean cardsInDeck, boolean lastCard, boolean opponentLastCard){
        List<Pseudoevento> pseudoeventos = new ArrayList<>();
        int carta_elegida_hand = -1;

        int accion = pseudoevento.getTipo();
        switch (accion) {
            case 0:
            case 1:
            case 4:
                // Obtenemos la mejor dupla
                int[] duplaElegida = findBestPair(hand, distances, piles);
                // This method gets no covered flags or heights, so the only search after the pair
                // search is for a null hand slot.
                carta_elegida_hand = findEmptySlot(hand);

                // Carta de la mano que coincide con una de la mesa
                if (duplaElegida[0] != -1) {
                    Pseudoevento eventoSlot = new Pseudoevento(1);
                    eventoSlot.setDestino(duplaElegida[0]);
                    pseudoeventos.add(eventoSlot);
                    Pseudoevento eventoJugada = new Pseudoevento(3);
                    eventoJugada.setOrigen(duplaElegida[0]);
                    eventoJugada.setCarta(hand[duplaElegida[0]]);
                    eventoJugada.setDestino(duplaElegida[1]);
                    pseudoeventos.add(eventoJugada);
                    pseudoeventos.add(new Pseudoevento(4));
                } else if (carta_elegida_hand != -1 && cardsInDeck) {
                    // Ocupamos el primer hueco libre de la mano
                    pseudoeventos.add(new Pseudoevento(1));
                    // The type 1 event here has no destination, and the type 2 event sets only a
                    // destination, the chosen hole.
                    Pseudoevento eventoHueco = new Pseudoevento(2);
                    eventoHueco.setDestino(carta_elegida_hand);
                    pseudoeventos.add(eventoHueco);
                    pseudoeventos.add(new Pseudoevento(4));
                    pseudoeventos.add(new Pseudoevento(0));
                } else {
                    pseudoeventos.add(new Pseudoevento(1));
                    pseudoeventos.add(new Pseudoevento(4));
                }
                break;
            case 2:
                pseudoeventos.add(pseudoevento);
                pseudoeventos.add(new Pseudoevento(4));
                break;
            // Types 2, 3 and 5 are handled as in elegirJugadas, with piles in place of discards.
            case 3:
                boolean encontrada = false;
                int pos_carta = 0;
                int indice = pseudoevento.getDestino();
                Card carta = pseudoevento.getCarta();
                if (carta != null && (piles[indice]!=null && carta.canPlayOn(piles[indice]))) {
                    encontrada = true;
                    pos_carta = indice;
                }
                if (!encontrada) {
                    for (int i=0; i<piles.length; i++){
                        if (carta != null && piles[i] != null && carta.canPlayOn(piles[i])){
                            encontrada = true;
                            pos_carta = i;
                        }
                    }
                }
                if (encontrada){
                    // As above, the incoming event is redirected in place before it is returned.
                    pseudoevento.setDestino(pos_carta);
                    pseudoeventos.add(pseudoevento);
                    pseudoeventos.add(new Pseudoevento(4));
                } else{
                    // Sin coincidencia: la carta vuelve a su posición de origen
                    Pseudoevento eventoVuelta = new Pseudoevento(2);
                    eventoVuelta.setOrigen(pseudoevento.getOrigen());
                    eventoVuelta.setDestino(pseudoevento.getOrigen());
                    eventoVuelta.setCarta(carta);
                    pseudoeventos.add(eventoVuelta);
                    pseudoeventos.add(new Pseudoevento(4));
                }
                break;
            case 5:
                Pseudoevento eventoRetorno = new Pseudoevento(2);
                eventoRetorno.setOrigen(pseudoevento.getOrigen());
                eventoRetorno.setDestino(pseudoevento.getOrigen());
                eventoRetorno.setCarta(pseudoevento.getCarta());
                pseudoeventos.add(eventoRetorno);
                pseudoeventos.add(new Pseudoevento(4));
                break;
            default:
                break;
        }
        return pseudoeventos;
    }
}
