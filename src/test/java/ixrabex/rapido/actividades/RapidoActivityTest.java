/*
 * Plays the main game screen through its private state. GameScreenHelper seeds settings and saved
 * boards, the looper clock is moved on in steps, and fields such as gameState and tableauPiles are
 * read by reflection. Cards are moved with simulated drags, and each result is judged from the
 * discard pile size. The tests cover the deal waiting on sounds, a player's play answered by the
 * bot, round and challenge ends, the tie-break when nobody can move, a draw racing a bot move, and
 * saving and restoring a game.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import cartas.Card;
import ixrabex.rapido.R;
import juego.GameState;
import vistas.CardImageView;

@RunWith(RobolectricTestRunner.class)
public class RapidoActivityTest {

    // a saved board: the 8 columns (player's first), the 2 draw piles, the 2 discards, then the
    // face-up flags, as GameState.toBytes writes it
    private static String board(String flags, String... piles) {
        // Piles are joined with 2, and one more 2 comes before the flags. For example, board("TF",
        // "A", "") gives A22TF, so each pile keeps its place even when empty.
        return String.join("2", piles) + "2" + flags;
    }

    // the player's top card is dragged onto a discard pile; true when it stayed there
    private static boolean play(RapidoActivity screen, int col, int discard) {
        // Only the player's row 0 is dragged from. The column must not be empty, since its last
        // view is taken as the top.
        List<CardImageView> pile = ((List<CardImageView>[][]) field(screen, "tableauPiles"))[0][col];
        ImageView[] discards = field(screen, "discardSlotViews");
        ImageView[][] slots = field(screen, "tableauSlotViews");
        GameState state = field(screen, "gameState");
        int before = state.getDiscardPileSize(discard);
        // Both discards and the player's four column slots receive DRAG_ENDED after the drop.
        drag(field(screen, "table"), pile.get(pile.size() - 1), discards[discard],
                discards[0], discards[1], slots[0][0], slots[0][1], slots[0][2], slots[0][3]);
        // A refused play leaves the size unchanged, so false means the card went back.
        return state.getDiscardPileSize(discard) == before + 1;
    }

    private static int tableau(GameState state, int player) {
        int cards = 0;
        for (int col = 0; col < 4; col++) {
            cards += state.getPileSize(player, col);
        }
        return cards;
    }

    @Test
    public void playsFromTheDealToAPlayedCardAndTheBotsAnswer() {
        settings(0, 0, true);
        RapidoActivity screen = start(RapidoActivity.class).get();
        GameState state = field(screen, "gameState");
        // the round waits for the sounds, loaded one after the other
        idle(5000);
        // Nothing is dealt while the sounds are unloaded, even after five seconds.
        assertEquals(0, tableau(state, 0));
        SoundPool sounds = field(screen, "soundPool");
        for (int sound : new int[] {R.raw.barajeo, R.raw.girar_carta, R.raw.empezar, R.raw.echar_carta,
                R.raw.deslizar_carta, R.raw.acierto, R.raw.error_humano, R.raw.error_bot, R.raw.fin_juego,
                R.raw.gana, R.raw.pierde}) {
            // Each sound is reported loaded; once all are in, the shuffle sound plays and the deal
            // starts.
            shadowOf(sounds).notifyResourceLoaded(sound, true);
        }
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.barajeo));
        idle(5000);
        for (int col = 0; col < 4; col++) {
            // After the deal, column col holds col + 1 cards for both players, for example 4 in
            // the last. The player's top view, at index col, shows its face.
            assertEquals(col + 1, state.getPileSize(0, col));
            assertEquals(col + 1, state.getPileSize(1, col));
            assertNotNull(((List<CardImageView>[][]) field(screen, "tableauPiles"))[0][col].get(col).getCarta());
        }

        int botCards = -1;
        // Runs up to 600 steps of 100 ms. The loop stops once the player has played and the bot's
        // column count has changed since.
        for (int step = 0; step < 600 && (botCards == -1 || tableau(state, 1) == botCards); step++) {
            // When the screen waits on the player, a draw moves the round on.
            if ((boolean) field(screen, "waitingForPlayer")) {
                ((View) field(screen, "drawButton")).performClick();
            }
            for (int col = 0; col < 4 && botCards == -1; col++) {
                List<CardImageView> pile = ((List<CardImageView>[][]) field(screen, "tableauPiles"))[0][col];
                Card top = pile.isEmpty() ? null : pile.get(pile.size() - 1).getCarta();
                // A top view with no card is face down; clicking it turns it up for the next step.
                if (!pile.isEmpty() && top == null) {
                    pile.get(pile.size() - 1).performClick();
                }
                for (int discard = 0; discard < 2 && top != null && botCards == -1; discard++) {
                    Card onTop = state.getDiscardPileSize(discard) == 0 ? null
                            : state.getDiscardCard(discard, state.getDiscardPileSize(discard) - 1);
                    // The bot's column count is taken right after the player's first accepted
                    // play, to compare against later.
                    if (onTop != null && top.canPlayOn(onTop) && play(screen, col, discard)) {
                        botCards = tableau(state, 1);
                    }
                }
            }
            idle(100);
        }
        assertNotEquals("the player played", -1, botCards);
        // Fewer cards in the bot's columns than at the player's play means the bot moved one out.
        assertTrue("the bot answered", tableau(state, 1) < botCards);
    }

    @Test
    public void roundEndsInChallengeAndSurvivalMode() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // challenge: the player plays the last card and chooses a pile; the round goes on
        settings(0, 0, false);
        // Round 1 of a challenge with sound off. The board leaves the player a single column card,
        // so the accepted play ends the round.
        savedGame(RapidoActivity.class, board("TFFFTFFF", "G", "", "", "", "A", "", "", "", "BCD", "IJK", "H", "E"), true, 1);
        RapidoActivity screen = start(RapidoActivity.class).get();
        // 1200 ms let the restored board settle before playing.
        idle(1200);
        assertFalse("a wrong play is refused", play(screen, 0, 1));
        assertTrue(play(screen, 0, 0));
        AlertDialog won = dialog();
        assertEquals(app.getString(R.string.titulo_ganar_ronda), title(won));
        // Dismisses the win dialog; clicking the first choice then picks pile 0, and the round
        // goes on.
        press(won, AlertDialog.BUTTON_POSITIVE);
        ((ImageView[]) field(screen, "choiceViews"))[0].performClick();
        idle(3000);
        GameState state = field(screen, "gameState");
        // After 3 s each player holds 5 cards between columns and draw pile.
        assertEquals(5, tableau(state, 0) + state.getDrawPileSize(0));
        assertEquals(5, tableau(state, 1) + state.getDrawPileSize(1));

        // challenge: the winner has no cards left to draw, so the challenge ends
        savedGame(RapidoActivity.class, board("TFFFTFFF", "G", "", "", "", "A", "", "", "", "", "IJK", "H", "E"), true, 3);
        screen = start(RapidoActivity.class).get();
        idle(1200);
        assertTrue(play(screen, 0, 0));
        assertEquals(app.getString(R.string.titulo_ganar_reto), title(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming the challenge-won dialog closes the screen.
        assertTrue(screen.isFinishing());

        // survival: a won round passes the level and deals anew
        savedGame(RapidoActivity.class, board("TFFFTFFF", "G", "", "", "", "A", "", "", "", "BCD", "IJK", "H", "E"), false, 4);
        screen = start(RapidoActivity.class).get();
        idle(1200);
        assertTrue(play(screen, 0, 0));
        // Round 4 in survival: the won round moves the player on to level 5.
        assertEquals("El bot será más rápido. Pasas al nivel 5", shadowOf(dialog()).getMessage());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        idle(5000);
        state = field(screen, "gameState");
        // The new deal puts 1 + 2 + 3 + 4 = 10 cards in the player's columns, and the score line
        // ends with the new level.
        assertEquals(10, tableau(state, 0));
        assertTrue(((TextView) screen.findViewById(R.id.marcador)).getText().toString().endsWith("#5"));

        // survival: the bot wins, and the level reached is the new record
        savedGame(RapidoActivity.class, board("TFFFTFFF", "A", "", "", "", "G", "", "", "", "BCD", "IJK", "H", "E"), false, 4);
        screen = start(RapidoActivity.class).get();
        // The bot needs time to play, so this polls every 100 ms for up to 10 s until a dialog
        // shows.
        for (int step = 0; step < 100 && dialog() == null; step++) {
            idle(100);
        }
        assertEquals("¡Nuevo récord! Has superado el nivel 3", shadowOf(dialog()).getMessage());
        // savedGame stored round 4 with level 3 passed, and that 3 is what becomes the record.
        assertEquals(3, screen.getPreferences(Context.MODE_PRIVATE).getInt("nivel_supervivencia_normal", 0));
    }

    @Test
    public void nobodyCanPlayOrDrawSoTheTieBreakGivesTheTappedPile() {
        settings(0, 0, false);
        // Both draw-pile places in this board are empty, so after the draw click nobody can play
        // or draw.
        savedGame(RapidoActivity.class, board("TFFFTFFF", "A", "", "", "", "C", "", "", "", "", "", "G", "F"), true, 1);
        RapidoActivity screen = start(RapidoActivity.class).get();
        idle(1200);
        ((View) field(screen, "drawButton")).performClick();
        for (int step = 0; step < 50 && dialog() == null; step++) {
            idle(100);
        }
        assertEquals(screen.getString(R.string.titulo_sin_cartas), title(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        ImageView[] choices = null;
        for (int step = 0; step < 50 && choices == null; step++) {
            idle(100);
            // choiceViews stays null until the choice is offered, so it is polled.
            choices = field(screen, "choiceViews");
        }
        choices[1].performClick();
        idle(3000);
        String cards = new String(((GameState) field(screen, "gameState")).toBytes());
        // A limit of -1 keeps empty trailing pieces, so index 8 stays the first draw pile.
        String[] piles = cards.split("2", -1);
        String players = piles[0] + piles[1] + piles[2] + piles[3] + piles[8];
        // The player's columns and draw pile must now hold exactly the two tokens A and F.
        assertTrue(players, players.contains("A") && players.contains("F") && players.length() == 2);
    }

    @Test
    public void aDrawAskedBeforeTheBotDecidesToDrawLeavesOneChainOfBotMoves() {
        // animation frames come only as the clock is moved on, so the test sees each step
        ShadowChoreographer.setPaused(true);
        settings(0, 0, false);
        savedGame(RapidoActivity.class, board("TFFFTFFF", "A", "", "", "", "C", "", "", "", "Q", "P", "G", "F"), true, 1);
        RapidoActivity screen = start(RapidoActivity.class).get();
        // the draw is asked as soon as the round starts, while the bot's hand is on its way
        for (int step = 0; step < 200 && !(boolean) field(screen, "gameInProgress"); step++) {
            idle(10);
        }
        // The bot is still moving, so the draw is asked before it could decide to draw.
        assertFalse((boolean) field(screen, "waitingForPlayer"));
        ((View) field(screen, "drawButton")).performClick();
        GameState state = field(screen, "gameState");
        // Waits until the bot's draw pile is empty, which shows the draw was carried out.
        for (int step = 0; step < 500 && state.getDrawPileSize(1) > 0; step++) {
            idle(10);
        }
        // Exactly one pending onMoveRunnable shows that the draw and the bot's own step did not
        // start two chains.
        assertEquals(1, queued(field(screen, "onMoveRunnable")));
    }

    @Test
    public void aGameSavedBetweenRoundsIsRestoredAndItsRoundEnded() {
        settings(0, 0, false);
        // saved while the piles were handed out: the columns are empty and keep their face-up flags
        savedGame(RapidoActivity.class, board("TTTTTTTT", "", "", "", "", "", "", "", "", "ABCDEFGHIJ", "KLMNOPQRS", "T", "UV"), true, 2);
        // 1500 ms are enough for the restored board to be recognised as lying between rounds.
        RapidoActivity screen = start(RapidoActivity.class).get();
        idle(1500);
        assertTrue((boolean) field(screen, "roundOver"));
    }

    @Test
    public void aGameLeftInProgressIsSavedAndRestoredOrDealtAnew() {
        settings(0, 0, false);
        ActivityController<RapidoActivity> first = start(RapidoActivity.class);
        idle(5000);
        String saved = new String(((GameState) field(first.get(), "gameState")).toBytes());
        // Stopping the screen saves the game in progress for the next start.
        first.pause().stop().destroy();

        ActivityController<RapidoActivity> next = start(RapidoActivity.class);
        assertEquals(next.get().getString(R.string.titulo_recuperar_partida), title(dialog()));
        // The negative button of the recover dialog restores the saved board byte for byte.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        RapidoActivity restored = next.get();
        assertEquals(saved, new String(((GameState) field(restored, "gameState")).toBytes()));
        List<CardImageView>[][] views = field(restored, "tableauPiles");
        GameState state = field(restored, "gameState");
        for (int col = 0; col < 4; col++) {
            // The rebuilt views match the state: each bot column has as many views as cards, and
            // the player's top face equals the revealed card.
            assertEquals(state.getPileSize(1, col), views[1][col].size());
            assertEquals(state.revealTopCard(0, col).toByte(), views[0][col].get(col).getCarta().toByte());
        }

        idle(1500);
        next.pause().stop().destroy();
        next = start(RapidoActivity.class);
        // This time the positive button drops the saved game and deals a new one, with empty
        // discards.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        idle(5000);
        GameState dealt = field(next.get(), "gameState");
        assertNotEquals(saved, new String(dealt.toBytes()));
        assertEquals(0, dealt.getDiscardPileSize(0) + dealt.getDiscardPileSize(1));

        // the back key asks first; a game left that way is not kept
        next.get().onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(next.get().getString(R.string.quit), title(dialog()));
        // The negative button confirms quitting, and after stop the guardar flag is false, so
        // nothing is kept.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(next.get().isFinishing());
        next.pause().stop();
        assertFalse(next.get().getPreferences(Context.MODE_PRIVATE).getBoolean("guardar", true));
    }
}
