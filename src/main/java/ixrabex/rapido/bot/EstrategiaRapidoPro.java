package ixrabex.rapido.bot;

import java.util.ArrayList;
import java.util.List;

import motor.Estrategia;
import motor.Pseudoevento;

import cartas.Card;

public class EstrategiaRapidoPro extends Estrategia {
	// Puntuación de cada opción del turno; se juega la de índice con mayor valor
	private int[] scores;

	/**
	 * Returns the face-down position with the fewest points, the first one on ties. If nothing is
	 * face down it returns -1 and leaves scores[1] at -1.
	 */
	private int encontrarMasBaratoTapado(boolean[] covered, int[] points) {
		scores[1] = -1;
		int minimoIndex = -1;
		int minimoPoints = 100000;
		for(int i = 0; i < covered.length; i++) {
			if(covered[i] && (points[i] < minimoPoints)) {
				scores[1] = 4;
				minimoIndex = i;
				minimoPoints = points[i];
			}
		}
		return minimoIndex;
	}

	private int[] elegirMejorTurno(Card[] hand, int[] points, Card[] discards, Card[] opponent, boolean lastCard, boolean opponentLastCard) {
		int[] result = new int[] {-1, -1}; // <card from hand to play>,<discard to match>

		// Each entry is {index in hand, index in discards}. Every matching combination is kept,
		// so one card can appear in several entries.
		List myMatches = new ArrayList();
		// Recopilar cartas pares
		for(int i = 0; i < hand.length; i++) {
			for(int j = 0; j < discards.length; j++) {
				if(hand[i] != null && discards[j] != null && hand[i].canPlayOn(discards[j])) {
					int[] m = new int[2];
					m[0] = i;
					m[1] = j;
					myMatches.add(m);
				}
			}
		}

		// Calcular el score y quedarse con el que maximice el mismo
		List scores = new ArrayList();

		for(int k = 0; k < myMatches.size(); k++) {
			// play[0] indexes hand and play[1] discards, in scoreMove as here.
			scores.add(scoreMove((int[]) myMatches.get(k), hand, discards, opponent, lastCard, opponentLastCard));
		}

		if(!myMatches.isEmpty()) {
			int minimo = 100000;
			// A igual score, el de menos puntos
			for(int i = 0; i < myMatches.size(); i++) {
				int[] m = (int[]) myMatches.get(i);
				int cardPoints = points[m[0]];

				// this.scores[0] starts at -10 from the caller, so the first pair scoring higher
				// is taken. Equal scores keep the pair whose hand position has fewer points,
				// and full ties keep the earlier pair. With no pairs the result stays {-1, -1} and
				// the slot stays -10.
				if((((Integer) scores.get(i)).intValue() > this.scores[0]) || (((Integer) scores.get(i)).intValue() == this.scores[0] && cardPoints < minimo)) {
					this.scores[0] = ((Integer) scores.get(i)).intValue();
					result = m;
					minimo = cardPoints;
				}
			}
		}
		return result;
	}

	/**
	 * Picks an origin position holding more than one card and an empty destination. If either list
	 * is empty, returns {-1, -1} and sets scores[2] to -1 so this option cannot win.
	 */
	private int[] elegirMovimientoAVacio(int[] heights, int[] points) {
		int[] result = new int[] {-1, -1};
		scores[2] = -1;
		List conVarias = new ArrayList();
		List vacios = new ArrayList();
		for(int i = 0; i < heights.length; i++) {
			if(heights[i] > 1) {
				conVarias.add(Integer.valueOf(i));
			}
			if(heights[i] == 0) {
				vacios.add(Integer.valueOf(i));
			}
		}

		if(!(conVarias.isEmpty() || vacios.isEmpty())) {
			scores[2] = 2;
			// Quedarse con el de menos puntos primero
			int minimosPuntos = 100000;
			for(Integer integer: (List<Integer>) conVarias) {
				int columna = integer.intValue();
				if(points[columna] < minimosPuntos) {
					result[0] = columna;
					minimosPuntos = points[columna];
				}
			}

			// Quedarse con el más cercano en posición.
			int minimasPosiciones = 100000;
			for(Integer integer: (List<Integer>) vacios) {
				int vacio = integer.intValue();
				// Example: origin 2 with empty positions 0 and 5 gives distances 2 and 3, so 0 is
				// chosen. Ties keep the lower index.
				int diferencia = Math.abs(vacio - result[0]);
				if(diferencia < minimasPosiciones) {
					result[1] = vacio;
					minimasPosiciones = diferencia;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the first empty position only when cardsInDeck is true. In every other case it
	 * returns -1 and sets scores[1] to -1.
	 */
	private int buscarEspacioVacio(Card[] hand, boolean cardsInDeck) {
		int result;
		scores[1] = -1;
		if(!cardsInDeck) {
			result = -1;
		}
		else {
			result = -1;
			for(int i = 0; i < hand.length; i++) {
				if(hand[i] == null) {
					scores[1] = 4;
					result = i;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * The strict comparison lets the lowest index win a tie, so a pair scored 4 beats the option
	 * at index 1 scored 4. Returns 0 if every score is at most -1000.
	 */
	private int indexOfMaxScore() {
		int maximo = -1000;
		int indice = 0;
		for(int i = 0; i < scores.length; i++) {
			if(scores[i] > maximo) {
				maximo = scores[i];
				indice = i;
			}
		}
		return indice;
	}

	@Override
	public List elegirJugadas(Pseudoevento lastMove, Card[] hand, boolean[] covered, int[] heights, int[] points, Card[] discards, Card[] opponent, boolean lastCard, boolean opponentLastCard) {
		// Cada opción del turno recibe una puntuación y se juega la de mayor valor

		scores = new int[4];
		// The helpers below overwrite slots 0 to 2, so they must run before indexOfMaxScore. Slot
		// 3 stays 0 and wins only when every other slot is negative.
		scores[0] = -10;
		scores[1] = 4;
		scores[2] = 2;
		scores[3] = 0;
		List result = new ArrayList();
		// Any type other than 0 to 5 returns an empty list.
		switch(lastMove.getTipo()) {
		case 0: // Nuevo turno, no hago nada especial
		case 1:
		case 4:
			int[] miMejoresCartas = elegirMejorTurno(hand, points, discards, opponent, lastCard, opponentLastCard);
			int masBaratoTapado = encontrarMasBaratoTapado(covered, points);
			int[] miMejoresOpciones = elegirMovimientoAVacio(heights, points);
			int mejorTurno = indexOfMaxScore();
			Pseudoevento am, an;
			switch(mejorTurno) {
			case 0: // Juego el par ideal
				am = new Pseudoevento(1);
				am.setDestino(miMejoresCartas[0]);
				result.add(am);
				an = new Pseudoevento(3);
				an.setOrigen(miMejoresCartas[0]);
				an.setCarta(hand[miMejoresCartas[0]]);
				an.setDestino(miMejoresCartas[1]);
				result.add(an);
				an = new Pseudoevento(4);
				break;
			case 1: // Destapo la carta tapada más barata
				am = new Pseudoevento(1);
				am.setDestino(masBaratoTapado);
				result.add(am);
				an = new Pseudoevento(4);
				result.add(an);
				// This option ends the list with type 4 followed by type 0, which is added below.
				an = new Pseudoevento(0);
				break;
			case 2: // Muevo desde una posición con varias cartas a una vacía
				am = new Pseudoevento(1);
				am.setDestino(miMejoresOpciones[0]);
				result.add(am);
				an = new Pseudoevento(2);
				an.setOrigen(miMejoresOpciones[0]);
				an.setCarta(hand[miMejoresOpciones[0]]);
				an.setDestino(miMejoresOpciones[1]);
				result.add(an);
				an = new Pseudoevento(4);
				break;
			case 3: // Ninguna otra opción es mejor
				result.add(new Pseudoevento(1));
				an = new Pseudoevento(4);
				break;
			default:
				return result;
			}
			result.add(an);
			break;
		case 2:
			Pseudoevento aceptaCarta = new Pseudoevento(4);
			result.add(lastMove);
			result.add(aceptaCarta);
			break;
		case 3: // Compruebo si la carta lanzada casa con alguna
			Card miCartaLanzada = lastMove.getCarta();
			int indexToPlay = lastMove.getDestino();
			boolean pareja = false;
			// getDestino must be a valid index into discards. If the destination does not pair,
			// the scan has no break, so the last matching position is used.
			if(miCartaLanzada != null && discards[indexToPlay] != null && miCartaLanzada.canPlayOn(discards[indexToPlay])) {
				pareja = true;
			}
			if(!pareja) {
				for(int i = 0; i < discards.length; i++) {
					if(miCartaLanzada != null && discards[i] != null && miCartaLanzada.canPlayOn(discards[i])) {
						pareja = true;
						indexToPlay = i;
					}
				}
			}
			if(pareja) { // Juego sobre la carta que casa
				// The Pseudoevento passed in is changed and then returned in the list.
				lastMove.setDestino(indexToPlay);
				result.add(lastMove);
				lastMove = new Pseudoevento(4);
				result.add(lastMove);
			}
			else { // Sin pareja: la carta vuelve a su posición de origen
				// Using the same origin and destination puts the thrown card back where it came
				// from.
				Pseudoevento dec = new Pseudoevento(2);
				dec.setOrigen(lastMove.getOrigen());
				dec.setDestino(lastMove.getOrigen());
				dec.setCarta(miCartaLanzada);
				result.add(dec);
				lastMove = new Pseudoevento(4);
				result.add(lastMove);
			}
			break;
		case 5:
			// La carta vuelve a su posición de origen
			Pseudoevento cambio = new Pseudoevento(2);
			cambio.setOrigen(lastMove.getOrigen());
			cambio.setDestino(lastMove.getOrigen());
			cambio.setCarta(lastMove.getCarta());
			result.add(cambio);
			lastMove = new Pseudoevento(4);
			result.add(lastMove);
		}
		return result;
	}

	// Puntuar la potencial jugada
	private int scoreMove(int[] play, Card[] hand, Card[] discards, Card[] opponent, boolean lastCard, boolean opponentLastCard) {
		// ¿Soy imbatible? Al final es donde importan las triquiñuelas
		int initialMatches = 0;
		// Counts cards of the first array with at least one partner in the second. The break
		// counts each card only once.
		for(Card myCard: hand) {
			if(myCard != null) {
				for(Card pileCard: discards) {
					if(pileCard != null && myCard.canPlayOn(pileCard)) {
						initialMatches++;
						break;
					}
				}
			}
		}
		int initialOpponentMatches = 0;
		for(Card opponentCard: opponent) {
			if(opponentCard != null) {
				for(Card pileCard: discards) {
					if(pileCard != null && opponentCard.canPlayOn(pileCard)) {
						initialOpponentMatches++;
						break;
					}
				}
			}
		}

		// Obtener las cartas de match entre mi cartas y las suyas
		List handFiltered = new ArrayList();
		List opponentFiltered = new ArrayList();
		List discardsFiltered = new ArrayList();
		for(int i = 0; i < hand.length; i++) {
			Card card = hand[i];
			if(card != null && play[0] != i) {
				handFiltered.add(card);
			}
		}
		for(Card card: opponent) {
			if(card != null) {
				opponentFiltered.add(card);
			}
		}
		// Position play[1] receives the card at play[0] of the first array, even if that position
		// was empty, so the counts below see the pair as already made.
		for(int i = 0; i < discards.length; i++) {
			if(i == play[1]) {
				Card card = hand[play[0]];
				discardsFiltered.add(card);
			}
			else {
				Card card = discards[i];
				if(card != null) {
					discardsFiltered.add(card);
				}
			}
		}

		// ¿Soy imbatible con mis cartas?
		int myRemainingMatchesCount = 0;
		for(Card myCard: (List<Card>) handFiltered) {
			for(Card pileCard: (List<Card>) discardsFiltered) {
				if(myCard.canPlayOn(pileCard)) {
					myRemainingMatchesCount++;
					break;
				}
			}
		}

		// ¿Soy imbatible con mis cartas suponiendo el conocimiento de Esa?
		int opponentRemainingMatchesCount = 0;
		for(Card opponentCard: (List<Card>) opponentFiltered) {
			for(Card pileCard: (List<Card>) discardsFiltered) {
				if(opponentCard.canPlayOn(pileCard)) {
					opponentRemainingMatchesCount++;
					break;
				}
			}
		}

		boolean enemyImbattable = opponentRemainingMatchesCount == 0;
		boolean iAmImbattable = myRemainingMatchesCount == 0;

		// Si debo levantarme, lo hago.
		if(lastCard) {
			// Returns 10 whenever lastCard is set, whatever the counts above.
			return 10;
		}
		// En el último turno, sin pares conocidos, solo vale si la carta jugada casa con otra mía
		if(opponentLastCard && !enemyImbattable && initialOpponentMatches == 0) {
			if(iAmImbattable) {
				return -10;
			}
			boolean matcheable = false;
			// Comprobar si se puede aceptar
			for(Card myCard: (List<Card>) handFiltered) {
				// Checks whether the played card pairs with another card left in the same array.
				if(hand[play[0]].canPlayOn(myCard)) {
					matcheable = true;
				}
			}
			if(matcheable) {
				return 1;
			}
			return -10;
		}

		// Puntuación base según qué lado se queda sin pares
		int matchScore;
		if(enemyImbattable && !iAmImbattable) {
			matchScore = 10;
		}
		else if(enemyImbattable) {
			matchScore = 6;
		}
		else if(iAmImbattable) {
			matchScore = 3;
		}
		else {
			matchScore = 5;
		}
		// Premia reducir los pares de las cartas conocidas
		matchScore += 2*(initialOpponentMatches + 1 - opponentRemainingMatchesCount);
		if(myRemainingMatchesCount >= initialMatches) {
			matchScore += 2;
		}

		// Nunca por debajo de 1
		if(matchScore < 1) {
			matchScore = 1;
		}
		return matchScore;
	}

	@Override
	public List elegirJugadasConHuecos(Pseudoevento lastMove, Card[] hand, int[] points, Card[] piles,
			Card[] opponent, boolean cardsInDeck, boolean lastCard,
			boolean opponentLastCard) {
		// Cada opción del turno recibe una puntuación y se juega la de mayor valor

		scores = new int[3];
		scores[0] = -10;
		scores[1] = 4;
		scores[2] = 0;
		List result = new ArrayList();
		switch(lastMove.getTipo()) {
		case 0: // Nuevo turno, no hago nada especial
		case 1:
		case 4:
			int[] miMejoresCartas = elegirMejorTurno(hand, points, piles, opponent, lastCard, opponentLastCard);
			int hueco = buscarEspacioVacio(hand, cardsInDeck);
			int mejorTurno = indexOfMaxScore();
			Pseudoevento am, an;
			switch(mejorTurno) {
			case 0:
				am = new Pseudoevento(1);
				am.setDestino(miMejoresCartas[0]);
				result.add(am);
				an = new Pseudoevento(3);
				an.setOrigen(miMejoresCartas[0]);
				an.setCarta(hand[miMejoresCartas[0]]);
				an.setDestino(miMejoresCartas[1]);
				result.add(an);
				an = new Pseudoevento(4);
				break;
			case 1:
				result.add(new Pseudoevento(1));
				am = new Pseudoevento(2);
				am.setDestino(hueco);
				result.add(am);
				result.add(new Pseudoevento(4));
				an = new Pseudoevento(0);
				break;
			case 2: // Ninguna otra opción es mejor
				result.add(new Pseudoevento(1));
				an = new Pseudoevento(4);
				break;
			default:
				return result;
			}
			result.add(an);
			break;
		case 2:
			Pseudoevento aceptaCarta = new Pseudoevento(4);
			result.add(lastMove);
			result.add(aceptaCarta);
			break;
		case 3: // Compruebo si la carta lanzada casa con alguna
			Card miCartaLanzada = lastMove.getCarta();
			int indexToPlay = lastMove.getDestino();
			boolean jugado = false;
			if(miCartaLanzada != null && piles[indexToPlay] != null && miCartaLanzada.canPlayOn(piles[indexToPlay])) {
				jugado = true;
			}
			if(!jugado) {
				for(int i = 0; i < piles.length; i++) {
					if(miCartaLanzada != null && piles[i] != null && miCartaLanzada.canPlayOn(piles[i])) {
						jugado = true;
						indexToPlay = i;
					}
				}
			}
			if(jugado) { // Juego sobre la carta que casa
				lastMove.setDestino(indexToPlay);
				result.add(lastMove);
				lastMove = new Pseudoevento(4);
				result.add(lastMove);
			}
			else { // Sin pareja: la carta vuelve a su posición de origen
				Pseudoevento dec = new Pseudoevento(2);
				dec.setOrigen(lastMove.getOrigen());
				dec.setDestino(lastMove.getOrigen());
				dec.setCarta(miCartaLanzada);
				result.add(dec);
				lastMove = new Pseudoevento(4);
				result.add(lastMove);
			}
			break;
		case 5:
			// La carta vuelve a su posición de origen
			Pseudoevento cambio = new Pseudoevento(2);
			cambio.setOrigen(lastMove.getOrigen());
			cambio.setDestino(lastMove.getOrigen());
			cambio.setCarta(lastMove.getCarta());
			result.add(cambio);
			lastMove = new Pseudoevento(4);
			result.add(lastMove);
		}
		return result;
	}


}
