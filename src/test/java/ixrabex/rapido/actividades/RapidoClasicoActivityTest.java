/*
 * Drives the classic game screen under Robolectric. Each test writes settings and often a saved
 * board, starts the activity, moves the scheduler clock with idle, and then reads private fields
 * through field to check the game state and the card views against each other. Plays are made as
 * real drag gestures through drop, and a play counts as made only if the player's slots or deck
 * changed. Boards are built as byte strings by board, so each test fixes which cards sit where and
 * can predict what a legal move, a draw, a win or a tie-break must produce.
 */
package ixrabex.rapido.actividades;

import static ixrabex.rapido.actividades.GameScreenHelper.dialog;
import static ixrabex.rapido.actividades.GameScreenHelper.drag;
import static ixrabex.rapido.actividades.GameScreenHelper.field;
import static ixrabex.rapido.actividades.GameScreenHelper.idle;
import static ixrabex.rapido.actividades.GameScreenHelper.press;
import static ixrabex.rapido.actividades.GameScreenHelper.queued;
import static ixrabex.rapido.actividades.GameScreenHelper.savedGame;
import static ixrabex.rapido.actividades.GameScreenHelper.settings;
import static ixrabex.rapido.actividades.GameScreenHelper.start;
import static ixrabex.rapido.actividades.GameScreenHelper.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import cartas.Card;
import ixrabex.rapido.R;
import juego.GameState2;
import vistas.CardImageView;

@RunWith(RobolectricTestRunner.class)
public class RapidoClasicoActivityTest {

    // a saved board: the 8 slots (player's first, 2 for an empty one), then the 2 decks and the 2
    // piles, each ended by 2, as GameState2.toBytes writes it
    private static String board(String slots, String... piles) {
        // Example: board("G2B2A222", "CD", "IJ", "H", "E") gives G2B2A222CD2IJ2H2E2. join puts a 2
        // between the piles and the trailing 2 ends the last one, so an empty deck ("") still
        // yields its lone 2.
        return slots + String.join("2", piles) + "2";
    }

    // the player's card is dragged onto a target; true when the player's slots and deck changed
    private static boolean drop(RapidoClasicoActivity screen, View card, View target) {
        // drag receives all six of the player's drop zones, both play piles and the four slots,
        // alongside the chosen target.
        ImageView[] piles = field(screen, "playPileHoles");
        ImageView[][] slots = field(screen, "slotHoles");
        // Snapshot taken before the gesture. A refused drop leaves it unchanged, so the return
        // reads false.
        String before = players((GameState2) field(screen, "gameState"));
        drag(field(screen, "table"), card, target, piles[0], piles[1], slots[0][0], slots[0][1], slots[0][2], slots[0][3]);
        // Ten milliseconds of scheduler time let the drop's handlers run before the state is read
        // again.
        idle(10);
        return !before.equals(players((GameState2) field(screen, "gameState")));
    }

    private static String players(GameState2 state) {
        // The first four bytes are the player's slots in toBytes order, with the deck count
        // appended, so both a play from a slot and a draw from the deck into a slot show up as a
        // change.
        return new String(state.toBytes()).substring(0, 4) + state.getDeckSize(0);
    }

    /**
     * Counts occupied slots, 0 to 4. Added to getDeckSize it gives the cards a player has not yet
     * played.
     */
    private static int slotCards(GameState2 state, int player) {
        int cards = 0;
        for (int slot = 0; slot < 4; slot++) {
            cards += state.getSlotCard(player, slot) == null ? 0 : 1;
        }
        return cards;
    }

    @Test
    public void playsFromTheDealToAPlayedCardAndTheBotsAnswer() {
        settings(1, 0, false);
        RapidoClasicoActivity screen = start(RapidoClasicoActivity.class).get();
        // 2500 ms covers the deal. After it every slot of both players must hold a card, and the
        // bot's views must show the same bytes as the state.
        idle(2500);
        GameState2 state = field(screen, "gameState");
        CardImageView[][] cards = field(screen, "tableCards");
        for (int slot = 0; slot < 4; slot++) {
            assertNotNull(cards[0][slot].getCarta());
            assertEquals(state.getSlotCard(1, slot).toByte(), cards[1][slot].getCarta().toByte());
        }
        // With all four slots filled, 16 cards remain in the player's deck.
        assertEquals(16, state.getDeckSize(0));

        ImageView[] piles = field(screen, "playPileHoles");
        int botCards = -1;
        // Up to 600 rounds of about 100 ms. The loop ends once the player has played and the bot's
        // total of slots plus deck has dropped below the count recorded right after that play.
        for (int step = 0; step < 600 && (botCards == -1 || slotCards(state, 1) + state.getDeckSize(1) == botCards); step++) {
            // When the screen waits on the player's knock, the knock is given so the game moves on
            // even when no card fits.
            if ((boolean) field(screen, "humanTurnPending")) {
                ((View) field(screen, "knockButton")).performClick();
            }
            for (int slot = 0; slot < 4 && botCards == -1; slot++) {
                Card card = state.getSlotCard(0, slot);
                for (int pile = 0; pile < 2 && card != null && botCards == -1; pile++) {
                    // An empty pile has no top card, so no play onto it is tried.
                    Card onTop = state.getPileSize(pile) == 0 ? null : state.getPileCard(pile, state.getPileSize(pile) - 1);
                    // The && order runs the gesture only for a card the state says fits. drop
                    // still has to confirm that the screen accepted it.
                    if (onTop != null && card.canPlayOn(onTop) && drop(screen, cards[0][slot], piles[pile])) {
                        assertNull(state.getSlotCard(0, slot));
                        // The bot's card total at the moment of the player's play is the baseline
                        // its answer is measured against. Setting it also stops the slot and pile
                        // loops.
                        botCards = slotCards(state, 1) + state.getDeckSize(1);
                    }
                }
            }
            idle(100);
        }
        assertNotEquals("the player played", -1, botCards);
        assertTrue("the bot answered", slotCards(state, 1) + state.getDeckSize(1) < botCards);
    }

    @Test
    public void anEmptySlotTakesTheDecksTopCardAndAWrongPlayIsRefused() {
        settings(1, 0, false);
        // Player slots G, empty, B, empty. Bot slot A alone. Player deck CD with D on top, bot
        // deck IJ, piles H and E.
        savedGame(RapidoClasicoActivity.class, board("G2B2A222", "CD", "IJ", "H", "E"), true, 1);
        RapidoClasicoActivity screen = start(RapidoClasicoActivity.class).get();
        idle(1200);
        CardImageView[][] cards = field(screen, "tableCards");
        ImageView[] piles = field(screen, "playPileHoles");
        // G dropped on pile 1, whose top is E, must be refused, so nothing about the player
        // changes.
        assertFalse(drop(screen, cards[0][0], piles[1]));
        // drawPiles[0] holds the player's deck views, and the last one is the top card.
        List<CardImageView> deck = ((List<CardImageView>[]) field(screen, "drawPiles"))[0];
        ImageView[][] slots = field(screen, "slotHoles");
        // Dragging the deck's top onto the empty second slot moves D there and leaves C as the one
        // card in the deck.
        assertTrue(drop(screen, deck.get(deck.size() - 1), slots[0][1]));
        idle(500);
        GameState2 state = field(screen, "gameState");
        assertEquals('D', state.getSlotCard(0, 1).toByte());
        assertEquals('D', cards[0][1].getCarta().toByte());
        assertEquals(1, state.getDeckSize(0));
    }

    @Test
    public void gameEndsInChallengeAndSurvivalMode() {
        Context app = RuntimeEnvironment.getApplication();
        // challenge: the player's last card ends the game
        settings(1, 0, false);
        // The player holds only G and has an empty deck, so playing it on pile 0 leaves the player
        // with no cards.
        savedGame(RapidoClasicoActivity.class, board("G222A222", "", "IJ", "H", "E"), true, 1);
        RapidoClasicoActivity screen = start(RapidoClasicoActivity.class).get();
        idle(1200);
        assertTrue(drop(screen, ((CardImageView[][]) field(screen, "tableCards"))[0][0], ((ImageView[]) field(screen, "playPileHoles"))[0]));
        assertEquals(app.getString(R.string.titulo_ganar_reto), title(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming the win dialog in challenge mode closes the screen.
        assertTrue(screen.isFinishing());

        // survival: a won game passes the level and deals anew
        savedGame(RapidoClasicoActivity.class, board("G222A222", "", "IJ", "H", "E"), false, 4);
        screen = start(RapidoClasicoActivity.class).get();
        idle(1200);
        assertTrue(drop(screen, ((CardImageView[][]) field(screen, "tableCards"))[0][0], ((ImageView[]) field(screen, "playPileHoles"))[0]));
        assertEquals("El bot será más rápido. Pasas al nivel 5", shadowOf(dialog()).getMessage());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        idle(2500);
        // After confirming and 2500 ms of dealing, a fresh round has filled all four of the
        // player's slots.
        assertEquals(4, slotCards((GameState2) field(screen, "gameState"), 0));

        // survival: the bot wins, and the level reached is the new record
        savedGame(RapidoClasicoActivity.class, board("A222G222", "BC", "", "H", "E"), false, 4);
        screen = start(RapidoClasicoActivity.class).get();
        for (int step = 0; step < 100 && dialog() == null; step++) {
            idle(100);
        }
        assertEquals("¡Nuevo récord! Has superado el nivel 3", shadowOf(dialog()).getMessage());
        // The record lives in the activity's private preferences under
        // nivel_supervivencia_clasico, and 3 is what must be read back.
        assertEquals(3, screen.getPreferences(Context.MODE_PRIVATE).getInt("nivel_supervivencia_clasico", 0));
    }

    @Test
    public void nobodyCanPlayOrDrawSoTheTieBreakGivesTheTappedPile() {
        settings(1, 0, false);
        // No decks and one card each, A for the player and C for the bot, with piles G and F. The
        // knock must then open the no-cards dialog.
        savedGame(RapidoClasicoActivity.class, board("A222C222", "", "", "G", "F"), true, 1);
        RapidoClasicoActivity screen = start(RapidoClasicoActivity.class).get();
        idle(1200);
        ((View) field(screen, "knockButton")).performClick();
        assertEquals(screen.getString(R.string.titulo_sin_cartas), title(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        ImageView[] holes = null;
        // pileHoles is polled until it is non-null, for at most five seconds after the dialog is
        // confirmed.
        for (int step = 0; step < 50 && holes == null; step++) {
            idle(100);
            holes = field(screen, "pileHoles");
        }
        // Tapping pile 1 must hand its card F to the player. Afterwards the player's first two
        // slots hold A and F, either way round, and the third is empty.
        holes[1].performClick();
        idle(3000);
        GameState2 state = field(screen, "gameState");
        String players = "" + (char) state.getSlotCard(0, 0).toByte() + (char) state.getSlotCard(0, 1).toByte();
        assertTrue(players, players.contains("A") && players.contains("F"));
        assertNull(state.getSlotCard(0, 2));
    }

    @Test
    public void aKnockBeforeTheBotWaitsLeavesOneChainOfBotMoves() {
        // animation frames come only as the clock is moved on, so the test sees each step
        ShadowChoreographer.setPaused(true);
        settings(1, 0, false);
        // Player holds A with deck Q. Bot holds B, C, D and K with deck P. Piles G and F.
        savedGame(RapidoClasicoActivity.class, board("A222BCDK", "Q", "P", "G", "F"), true, 1);
        RapidoClasicoActivity screen = start(RapidoClasicoActivity.class).get();
        // the knock comes as soon as the round starts, while the bot's hand is on its way
        for (int step = 0; step < 200 && !(boolean) field(screen, "gameInProgress"); step++) {
            idle(10);
        }
        // At this point the screen must not yet be waiting for the player's knock.
        assertFalse((boolean) field(screen, "humanTurnPending"));
        ((View) field(screen, "knockButton")).performClick();
        GameState2 state = field(screen, "gameState");
        // Runs the clock until the bot's one-card deck is empty, at most five seconds.
        for (int step = 0; step < 500 && state.getDeckSize(1) > 0; step++) {
            idle(10);
        }
        // Exactly one endTurnRunnable may be pending: the early knock must not have started a
        // second chain of bot moves.
        assertEquals(1, queued(field(screen, "endTurnRunnable")));
    }

    @Test
    public void aGameLeftInProgressIsSavedAndRestoredOrDealtAnew() {
        settings(1, 0, false);
        ActivityController<RapidoClasicoActivity> first = start(RapidoClasicoActivity.class);
        idle(2500);
        // Byte snapshot of the dealt state, compared later against what the next screen restores.
        String saved = new String(((GameState2) field(first.get(), "gameState")).toBytes());
        // The full teardown must leave the game saved, since the next start has to offer it back.
        first.pause().stop().destroy();

        ActivityController<RapidoClasicoActivity> next = start(RapidoClasicoActivity.class);
        assertEquals(next.get().getString(R.string.titulo_recuperar_partida), title(dialog()));
        // The negative button restores. The state bytes must match the snapshot, and the player's
        // slot views must show the same cards.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        GameState2 state = field(next.get(), "gameState");
        assertEquals(saved, new String(state.toBytes()));
        CardImageView[][] cards = field(next.get(), "tableCards");
        for (int slot = 0; slot < 4; slot++) {
            assertEquals(state.getSlotCard(0, slot).toByte(), cards[0][slot].getCarta().toByte());
        }

        // After 1500 ms the restored game is torn down again, so the next start offers it once
        // more.
        idle(1500);
        next.pause().stop().destroy();
        next = start(RapidoClasicoActivity.class);
        // This time the positive button drops the save. The new deal differs from the snapshot and
        // starts with both piles empty.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        idle(2500);
        GameState2 dealt = field(next.get(), "gameState");
        assertNotEquals(saved, new String(dealt.toBytes()));
        assertEquals(0, dealt.getPileSize(0) + dealt.getPileSize(1));
    }
}
