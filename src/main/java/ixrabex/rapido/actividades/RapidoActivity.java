/*
 * Runs a real-time two-sided card game on a RelativeLayout table: the touch player uses index 0
 * and a GameEngine-driven opponent uses index 1. Lists of card views mirror a GameState model, and
 * every change is animated with TranslateAnimation or inflated animators. Play starts from a
 * one-shot global-layout callback that computes all positions. startGame then loads sounds,
 * nextRound deals or rebuilds the cards, and startTurn begins play. The opponent acts through a
 * chain of Handler callbacks: applyCurrentMove takes the engine's next move, animates a hand
 * sprite toward it and reposts itself, while touch drags change the model directly and call
 * notifyEngineState. Round ends pass through dialogs whose dialogMode decides, possibly after an
 * interstitial ad, what follows, and onStop saves the game for a restore prompt in onStart.
 */
package ixrabex.rapido.actividades;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import ixrabex.rapido.R;
import tareas.DelayedCardMove;

import motor.Pseudoevento;
import motor.GameEngine;

import cartas.Card;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import vistas.CardImageView;

import juego.GameSettings;
import juego.GameState;

@SuppressLint("ClickableViewAccessibility")
public class RapidoActivity extends Activity {
    private AdView bannerAdView;
    /**
     * bannerBackground and bannerImage form a clickable placeholder that stays in the table while
     * no banner ad is loaded; handImage is the hand sprite whose position stands for where the
     * opponent is reaching.
     */
    private ImageView bannerBackground, bannerImage, handImage;
    /**
     * draggedCard is the index-0 card of the drag in progress, read by the drop handlers;
     * lastMovedCard is the index-1 card carried by the hand, kept so a cut-short move can snap it
     * back.
     */
    private CardImageView draggedCard, lastMovedCard;
    private FirebaseAnalytics analytics;
    /**
     * The engine is queried for moves and told the table state; gameState is the model that the
     * view lists below must stay in step with.
     */
    private GameEngine engine;
    private GameState gameState;
    /**
     * Every delayed step of the game is posted to this handler, so removeCallbacks and
     * removeCallbacksAndMessages on it are how turns are cancelled.
     */
    private Handler handler;
    /**
     * Holds a loaded interstitial until it is shown; it is set back to null when the ad is
     * dismissed, fails to show or fails to load.
     */
    private InterstitialAd interstitialAd;
    private RelativeLayout table;
    private SoundPool soundPool;
    private AlertDialog dialog;
    /**
     * drawButton is the tap target laid over the index-0 draw pile; choiceViews are the two
     * temporary pile selectors shown over the discard piles.
     */
    private ImageView drawButton, choiceViews[];
    private ImageView[] discardSlotViews;
    /**
     * Slot placeholders indexed [player][column]; the index-0 row doubles as drop targets during a
     * drag.
     */
    private ImageView[][] tableauSlotViews;
    /**
     * lastAdLoadTime marks the last successful interstitial load; resumeTime marks the last
     * onResume or shown ad and is the start of the current ad-time span.
     */
    private Date lastAdLoadTime;
    private Date resumeTime;
    /**
     * animFrom and animTo are the start and end of the hand's current leg, handPos is its
     * estimated position, centerPos its resting point, soundIds are SoundPool ids in load order,
     * and dragPosition is the drop point as a card top-left corner.
     */
    private int[] animFrom, animTo, handPos, centerPos, soundIds, dragPosition;
    /**
     * discardPiles are indexed by pile (0 left, 1 right) and drawPiles by player; in each list the
     * last element is the top card.
     */
    private List<CardImageView>[] discardPiles, drawPiles;
    /**
     * tableauPiles[player][column]; the last view in a list is the top card, the only one that
     * gets listeners.
     */
    private List<CardImageView>[][] tableauPiles;
    /**
     * Kept as fields so handler.removeCallbacks can find and cancel exactly these instances.
     */
    private Runnable onTurnRunnable, onMoveRunnable, onEndRunnable;
    /**
     * roundOver blocks further moves; drawRequested records a tap on drawButton; waitingForPlayer
     * means the engine has decided to draw and waits; finalRound and pendingInterrupt govern the
     * tie-break race in transferPiles; droppedOnDiscard tells which kind of slot took a drop.
     */
    private boolean gameInProgress, roundOver, drawRequested, firstRound,
            restoring, soundEnabled, waitingForPlayer, finalRound, pendingInterrupt,
            droppedOnDiscard;
    private boolean challengeMode;
    /**
     * Positions from layoutTable: drawX and drawPileY are per player, discardX and discardY per
     * pile.
     */
    private int drawX[], drawPileY[], discardX[], discardY[];
    /**
     * tableauX and tableauY are indexed [player][column]; row 1 is mirrored so its column 0 sits
     * on the right.
     */
    private int[][] tableauX, tableauY;
    private int cardHeight, cardWidth;
    /**
     * Set by configureSpeed: pixelsPerSecond is the hand speed, baseDurationMs a fixed start-up
     * time added to every hand move, dealDelayMs three times that.
     */
    private int pixelsPerSecond, baseDurationMs, dealDelayMs;
    /**
     * Time the engine reports for the start of its current move; updateHandPosition measures
     * elapsed travel from it.
     */
    private long moveStartTime;
    /**
     * level holds the survival level just passed (-1 until one is), roundNumber the number shown
     * after roundLabel.
     */
    private int level, roundNumber;
    private String roundLabel;
    /**
     * dropTargetCount is the number of drop listeners that must report before a drop is handled.
     * droppedCount is the number that have reported.
     */
    private int dropTargetCount, maxDistance, droppedCount, dragTargetSlot;
    /**
     * One third of the card size; draw and discard stacks shift each card by 1/40 of this and
     * tableau stacks by 2/40, so with a 180 px card the fourth tableau card sits 9 px up and left.
     */
    private int stackOffsetX, stackOffsetY;
    /**
     * 0 marks a round-end dialog, 1 the no-cards dialog and 2 the end of the activity;
     * continueAfterAd dispatches on it.
     */
    private int dialogMode;
    /**
     * Foreground time in ms that must pass between interstitials shown between rounds: 210000 ms
     * is 3.5 minutes; onCreate lowers it to 190000 and each shown ad adds 5000.
     */
    private long adIntervalMs = 210000;
    /**
     * Foreground time accumulated by onPause since the last shown ad; the running span since
     * resumeTime is added on top when checking.
     */
    private long adElapsedMs = 0;
    /**
     * Read from the launching intent's extra; when true no ad is loaded or shown and the banner
     * views are removed.
     */
    private boolean noAds = false;

    /**
     * Ends the round for the winner index from the model: it freezes the index-0 cards, stops the
     * engine chain, settles the hand and any carried card where they are, hands the engine one
     * closing move, then shows either a round dialog or the end-of-game dialog.
     */
    private void finishRound(int playerWins) {
        // Set first so that callbacks still in flight, such as afterCardPlayed, startDrawCards and
        // applyCurrentMove, see the round as over.
        roundOver = true;
        // desactivar las cartas del jugador
        for (int col = 0; col < 4; col++)
            if (gameState.hasCards(0, col)) {
                CardImageView card = tableauPiles[0][col]
                        .get(tableauPiles[0][col].size() - 1);
                card.setOnTouchListener(null);
                card.setOnClickListener(null);
            }
        // Sound index 8 is the R.raw.fin_juego sample in initSounds' load order.
        if (soundEnabled) playSound(8);
        // no hay mas robos de cartas
        drawButton.setVisibility(View.GONE);
        // quitar mensajes pendientes
        handler.removeCallbacks(onTurnRunnable);
        handler.removeCallbacks(onMoveRunnable);
        // notificar al motor de juego el final de la ronda
        updateHandPosition();
        ArrayList<Pseudoevento> moves = new ArrayList<>();
        // This list replaces the engine's queue through setMoves; applyCurrentMove below consumes
        // it, and with roundOver set a type 1 move sends the hand to centerPos.
        moves.add(new Pseudoevento(1));
        // A winner of 1 is logged with humano_gana false; the analytics keys differ between
        // challenge (num_ronda) and survival (nivel).
        if (playerWins == 1) {
            Bundle params = new Bundle();
            params.putBoolean("tipo_normal", true);
            params.putBoolean("es_reto", challengeMode);
            if (challengeMode) {
                params.putInt("num_ronda", roundNumber);
            } else {
                params.putInt("nivel", level);
            }
            params.putBoolean("humano_gana", false);
            analytics.logEvent("fin_ronda", params);
        } else {
            Bundle params = new Bundle();
            params.putBoolean("tipo_normal", true);
            params.putBoolean("es_reto", challengeMode);
            if (challengeMode) {
                params.putInt("num_ronda", roundNumber);
            } else {
                params.putInt("nivel", level);
            }
            params.putBoolean("humano_gana", true);
            analytics.logEvent("fin_ronda", params);

            // When the engine was at a type 4 step, the move it was about to carry out is the one
            // that tells whether a card is in the hand.
            Pseudoevento lastMove = engine.getCurrentMove();
            if (lastMove.getTipo() == 4) {
                lastMove = engine.getDecidedMove();
            }
            // Types 2, 3 and 5 have a card travelling with the hand: it is sent back onto its
            // origin pile over 400 ms, then execution falls through into case 1, which snaps the
            // hand sprite to handPos.
            switch (lastMove.getTipo()) {
                case 2:
                case 3:
                case 5:
                    lastMovedCard.clearAnimation();
                    int slotIndex = lastMove.getOrigen();
                    // Target is the top slot of the origin pile; with stackOffsetX 60 and four
                    // views there it is 120*3/40 = 9 px left of the slot origin.
                    int xx = tableauX[1][slotIndex] -
                            ((stackOffsetX * 2) * (tableauPiles[1][slotIndex].size() - 1)) / 40;
                    int yy = tableauY[1][slotIndex] -
                            ((stackOffsetY * 2) * (tableauPiles[1][slotIndex].size() - 1)) / 40;
                    int coordinates[] = new int[2];
                    coordinates[0] = xx;
                    coordinates[1] = yy;
                    animateCard(lastMovedCard, handPos, coordinates, 400, 0);
                case 1:
                    // mover mano a la posicion inicial
                    handImage.clearAnimation();
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lp.setMargins(handPos[0], handPos[1], 0, 0);
                    handImage.setLayoutParams(lp);
                    break;
            }
        }
        engine.setMoves(moves);
        applyCurrentMove(false);

        // Mostrar los dialogos correspondientes
        if ((!challengeMode || gameState.getDrawPileSize(playerWins) != 0) &&
                (challengeMode || playerWins != 1)) {
            AlertDialog.Builder builder;
            String title, message;
            if (!challengeMode) {
                // Modo supervivencia
                title = getResources().getString(R.string.titulo_ganar_supervivencia);
                // The message ends with the number of the next level, roundNumber + 1.
                message = getResources().getString(R.string.mensaje_ganar_supervivencia) +
                        (roundNumber + 1);
                // Records the level just passed; showEndGameDialog compares it with the stored
                // best.
                level = roundNumber;

            } else {
                // Modo reto
                if (playerWins == 0) {
                    title = getResources().getString(R.string.titulo_ganar_ronda);
                    message = getResources().getString(R.string.mensaje_ganar_ronda);
                    // The longer first-round message is used once per game, because firstRound is
                    // cleared here.
                    if (firstRound) {
                        message = getResources().getString(R.string.mensaje_ganar_ronda_primero);
                        firstRound = false;
                    }
                } else {
                    title = getResources().getString(R.string.titulo_perder_ronda);
                    message = getResources().getString(R.string.mensaje_perder_ronda);
                }
            }

            // Mostrar dialogo con resultado de final de ronda
            dialogMode = 0;
            builder = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            (dialog, which) -> onWinDialogOk(dialog, which));
            dialog = builder.create();
            // Showing a dialog for an activity that is finishing can fail, so it is shown only
            // while the activity is still running.
            if (!isFinishing())
                dialog.show();
        } else {
            showEndGameDialog(playerWins);
        }
    }

    /**
     * Delayed half of animateCard, called with the points swapped: the layout goes to p0, which is
     * the real target, and the translation starts from p1, the real source.
     */
    private void animateStartMove(View view, int[] p0, int[] p1, int duration) {
        view.bringToFront();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.setMargins(p0[0], p0[1], 0, 0);
        // Offsets start at p1 minus p0 and end at zero; with p0 = (300,100) and p1 = (100,400) the
        // view first appears 200 px left and 300 px lower, exactly at p1.
        TranslateAnimation anim = new TranslateAnimation(-(p0[0] - p1[0]), 0, -(p0[1] - p1[1]), 0);
        anim.setDuration(duration);
        // Fill-after holds the last frame, which is zero offset, so the view rests at its new
        // layout position.
        anim.setFillAfter(true);
        view.setLayoutParams(lp);
        view.startAnimation(anim);
    }

    /**
     * Starts the flip animator on the card view and sets the card face after half of
     * R.integer.dur_flip, so the face changes midway through the flip.
     */
    private void flipCard(CardImageView card, Card data) {
        AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.flip);
        set.setTarget(card);
        set.start();
        int duration = getResources().getInteger(R.integer.dur_flip) / 2;
        handler.postDelayed(() -> revealCard(card, data), duration);
    }

    /**
     * Shows a 3-2-1 countdown text under the table centre: "3" at delay, "2" at delay + duration,
     * "1" at delay + 2·duration, and removal at delay + 3·duration.
     */
    private void showCountdown(int delay, int duration) {
        final TextView view = new TextView(this);
        // Half the table height plus 3/5 of a card width; a 1600 px table and 180 px cards give a
        // top margin of 908 px.
        int y_border = table.getHeight() / 2 + (cardWidth * 3) / 5;
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.setMargins(0, y_border, 0, 0);
        view.setLayoutParams(params);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_contador));
        view.setTextColor(getResources().getColor(R.color.color_contador));
        view.setTypeface(null, Typeface.BOLD);
        table.addView(view);
        handler.postDelayed(
                () -> setCountdownThree(view),
                delay);
        handler.postDelayed(() -> setCountdownTwo(view),
                delay + duration);
        handler.postDelayed(() -> setCountdownOne(view),
                delay + duration * 2);
        handler.postDelayed(() -> removeCountdown(view),
                delay + duration * 3);
    }

    /**
     * Re-arms listeners on the index-0 top cards. Clearing drawRequested here means a draw tap
     * counts only if made after this point.
     */
    private void enableCardListeners() {
        drawRequested = false;
        for (int col = 0; col < 4; col++)
            if (gameState.hasCards(0, col)) {
                CardImageView card = tableauPiles[0][col]
                        .get(tableauPiles[0][col].size() - 1);
                // Face-up tops become draggable through onCardTouch; face-down tops get a click
                // that flips them through onDrawClick. Buried cards get nothing.
                if (gameState.isTopFaceUp(0, col)) {
                    card.setOnTouchListener((v, event) -> onCardTouch(v, event));
                } else {
                    card.setOnClickListener(v -> onDrawClick(v));
                }
            }
    }

    /**
     * Play resumes from the ad's FullScreenContentCallback, which calls continueAfterAd after
     * dismissal or a failed show.
     */
    private void showInterstitial() {
        if (!noAds && interstitialAd != null) {
            interstitialAd.show(RapidoActivity.this);
        }
    }

    /**
     * Computes every on-screen position from the measured table size, so it must run after layout;
     * createSlotViews and all card moves read these arrays.
     */
    private void layoutTable() {
        int tableWidth = table.getWidth();
        int tableHeight = table.getHeight();
        // Gap size when four cards and five equal gaps span the width: 1080 px and 180 px cards
        // give 72 px.
        int offsetX = (tableWidth - (cardWidth * 4)) / 5;
        int marginGap = (int) getResources().getDimension(R.dimen.padding_tapete);
        discardX = new int[2];
        discardY = new int[2];
        // Discard piles sit symmetrically: with 1080 px, 180 px cards, a 16 px padding and a 72 px
        // gap, the left pile starts at 180+16+96 = 292 and the right at 1080-360-16-96 = 608,
        // leaving 292 px beyond its right edge.
        discardX[0] = cardWidth + marginGap + (offsetX * 4) / 3;
        discardX[1] = tableWidth - 2 * cardWidth - marginGap - (offsetX * 4) / 3;
        discardY[0] = tableHeight / 2 - cardHeight / 2;
        discardY[1] = tableHeight / 2 - cardHeight / 2;
        drawX = new int[2];
        drawPileY = new int[2];
        // Draw piles sit near the edges: in the same example at 36+16 = 52 and 1080-180-36-16 =
        // 848.
        drawX[0] = offsetX / 2 + marginGap;
        drawX[1] = tableWidth - cardWidth - offsetX / 2 - marginGap;
        // These reduce to h/2 + padding for index 0, below the centre line, and h/2 - cardHeight -
        // padding for index 1, above it.
        drawPileY[0] = tableHeight / 2 - cardHeight / 2 + cardHeight / 2 + marginGap;
        drawPileY[1] = tableHeight / 2 - cardHeight / 2 - cardHeight / 2 - marginGap;
        tableauX = new int[2][4];
        tableauY = new int[2][4];
        for (int col = 0; col < 4; col++) {
            // Index-0 columns run left to right (72, 324, 576, 828 in the example); index-1
            // columns are mirrored, so its column 0 is at 828.
            tableauX[0][col] = offsetX * (col + 1) + cardWidth * col;
            tableauX[1][col] = offsetX * (4 - col) + cardWidth * (3 - col);
            // The index-0 row is measured up from the table bottom as a resource count of fifths
            // of a card height, with a different resource when ads are off.
            if (noAds) {
                tableauY[0][col] = (tableHeight - getResources().getInteger(R.integer.offset_y_sin_anuncios) * cardHeight / 5);
            } else {
                tableauY[0][col] = (tableHeight - getResources().getInteger(R.integer.offset_y_con_anuncios) * cardHeight / 5);
            }
            // The index-1 row sits 3/5 of a card height below the top.
            tableauY[1][col] = (cardHeight * 3) / 5;
        }
        animFrom = new int[2];
        animTo = new int[2];
        handPos = new int[2];
        centerPos = new int[2];
        centerPos[0] = tableWidth / 2 - cardWidth / 2;
        // The hand rests horizontally centred, 5/3 of a card height above the vertical centre.
        centerPos[1] = tableHeight / 2 - (cardHeight * 5) / 3;
        handPos[0] = centerPos[0];
        handPos[1] = centerPos[1];
        // All four points start equal, so updateHandPosition sees zero distance and leaves handPos
        // alone until the first move.
        animFrom[0] = handPos[0];
        animFrom[1] = handPos[1];
        animTo[0] = handPos[0];
        animTo[1] = handPos[1];
    }

    private void setHandImage(boolean hand_open) {
        if (hand_open) {
            handImage.setImageResource(R.drawable.mano_abierta);
        } else {
            handImage.setImageResource(R.drawable.mano_cerrada);
        }
    }

    /**
     * Sets up drop accounting for a drag. dropTargetCount begins at 2 for the two discard
     * listeners and grows by one per column whose top is missing or face-down, each given a
     * TableauDragListener. onCardDropped runs once all of them have reported ACTION_DRAG_ENDED;
     * with columns 1 and 3 empty the count is 4.
     */
    private void startDrag(View view) {
        draggedCard = (CardImageView) view;
        dropTargetCount = 2;
        for (int col = 0; col < 4; col++)
            if (!tableauPiles[0][col].isEmpty() &&
                    tableauPiles[0][col].get(tableauPiles[0][col].size() - 1).getCarta() != null) {
                CardImageView card = tableauPiles[0][col]
                        .get(tableauPiles[0][col].size() - 1);
                // Other face-up tops lose their listeners so no second card can be picked up
                // mid-drag.
                if (card != view) {
                    card.setOnTouchListener(null);
                    card.setOnClickListener(null);
                }
            } else {
                dropTargetCount++;
                tableauSlotViews[0][col].setOnDragListener(new TableauDragListener(col));
            }
        // Per-drag state: dragTargetSlot stays -1 unless a slot listener records a drop, and a
        // fresh dragPosition is filled by BoardDragListener.
        droppedCount = 0;
        droppedOnDiscard = false;
        dragTargetSlot = -1;
        dragPosition = new int[2];
    }

    /**
     * Synchronized counter for drag-end reports; the equality test fires onCardDropped once, at
     * the report that reaches the target count.
     */
    private synchronized void onDragEnded() {
        droppedCount++;
        if (droppedCount == dropTargetCount) onCardDropped();
    }

    private void initViews() {
        // Card sizes come from dp resources scaled by density: 60 dp at density 3.0 is 180 px.
        cardHeight = (int)
                (getResources().getInteger(R.integer.alto_carta_dp) *
                        getResources().getDisplayMetrics().density);
        cardWidth = (int)
                (getResources().getInteger(R.integer.ancho_carta_dp) *
                        getResources().getDisplayMetrics().density);
        stackOffsetX = cardWidth / 3;
        stackOffsetY = cardHeight / 3;
        table = findViewById(R.id.mesa);
        // Java cannot create generic arrays directly, so raw List arrays are allocated and each
        // slot filled with an ArrayList.
        discardPiles = new List[2];
        drawPiles = new List[2];
        for (int i = 0; i < 2; i++) {
            discardPiles[i] = new ArrayList<>();
            drawPiles[i] = new ArrayList<>();
        }
        tableauPiles = new List[2][4];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                tableauPiles[i][j] = new ArrayList<>();
            }
        }
    }

    /**
     * Moves the top draw card of each side onto its discard pile and flips it, then re-schedules
     * the engine. When the model yields no card for either side, it opens the no-cards dialog
     * instead.
     */
    private void startDrawCards() {
        if (roundOver) return;
        drawRequested = false;
        waitingForPlayer = false;
        Card draws[] = gameState.drawCards();
        if (draws[0] == null && draws[1] == null) {
            showNoCardsDialog();
        } else {
            // mover la carta superior de cada mazo a su pila de descarte
            for (int player = 0; player < 2; player++) {
                if (!drawPiles[player].isEmpty()) {
                    CardImageView card = drawPiles[player]
                            .get(drawPiles[player].size() - 1);
                    Card data = draws[player];
                    int retPos[] = new int[2];
                    // Source is the current top of the draw stack, index size - 1, taken before
                    // the view is removed.
                    retPos[0] = drawX[player] - (stackOffsetX * (drawPiles[player].size() - 1)) / 40;
                    retPos[1] = drawPileY[player] - (stackOffsetY * (drawPiles[player].size() - 1)) / 40;
                    drawPiles[player].remove(card);
                    discardPiles[player].add(card);
                    int discardPos[] = new int[2];
                    // After add the card is the last discard, so index size - 1 gives the new top
                    // position.
                    discardPos[0] = discardX[player] - (stackOffsetX * (discardPiles[player].size() - 1)) / 40;
                    discardPos[1] = discardY[player] - (stackOffsetY * (discardPiles[player].size() - 1)) / 40;
                    animateCard(card, retPos, discardPos, 400, 0);
                    // The face is revealed once the 400 ms slide has finished.
                    handler.postDelayed(() -> flipCardAfterMove(card, data), 400);
                }
            }
            // Timeline: at 400 ms + dur_flip the engine sees the new tops and the draw button
            // returns; dealDelayMs later the move chain restarts. With dur_flip 300 and
            // dealDelayMs 180 these are 700 ms and 880 ms.
            handler.postDelayed(onTurnRunnable, 400 + getResources().getInteger(R.integer.dur_flip));
            handler.postDelayed(onMoveRunnable, dealDelayMs + 400 + getResources().getInteger(R.integer.dur_flip));
            drawButton.setVisibility(View.GONE);
            handler.postDelayed(() -> showDrawPile(), 400 + getResources().getInteger(R.integer.dur_flip));
        }
    }

    /**
     * Requires layoutTable to have run. It builds slot views, creates the engine from the bot
     * class named in settings, binds the three runnables, builds or restores the model, sets speed
     * and round label, places the hand, then either loads sounds, which calls nextRound when done,
     * or calls nextRound directly.
     */
    private void startGame() {
        createSlotViews();
        drawButton.setOnClickListener(event -> onHandClick(event));
        // The constructed object is not kept; all settings are read afterwards through
        // GameSettings.getInstance().
        new GameSettings(this);
        try {
            engine = new GameEngine(GameSettings.getInstance().getBotClassName());
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        onTurnRunnable = () -> runBotTurn();
        onMoveRunnable = () -> animateHumanMove();
        onEndRunnable = () -> endTurn();
        soundEnabled = GameSettings.getInstance().isSoundEnabled();
        int nivel = 0;
        if (restoring) {
            // Restore path: the model is rebuilt from the string saved by onStop under "partida".
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            String game = prefs.getString("partida", "");
            gameState = new GameState(game.getBytes());
            // Recuperar el modo de juego y el valor de velocidad o nivel
            challengeMode = prefs.getBoolean("reto", true);
            level = prefs.getInt("nivel_superado", -1);
            nivel = GameSettings.getInstance().getSpeed();
            // Survival restores one less than the saved round number because nextRound increments
            // roundNumber before showing it; a saved 5 is shown again as #5.
            if (!challengeMode) nivel = prefs.getInt("num_ronda", 1) - 1;
        } else {
            // Nueva partida
            dealStartingCards(20);
            gameState = new GameState();
            // Recuperar el modo de juego y el valor de velocidad o nivel
            challengeMode = GameSettings.getInstance().isChallengeMode();
            // Nivel superado: solo en modo supervivencia
            level = -1;
            // nivel segun las preferencias
            nivel = GameSettings.getInstance().getSpeed();
            // Survival doubles the speed setting; since its step is width/6 against width/3 in
            // challenge, survival level 4 moves at the same pixelsPerSecond as challenge speed 2.
            if (!challengeMode) nivel *= 2;
        }
        configureSpeed(nivel, challengeMode);
        // Analytics records only new games, not restored ones.
        if (!restoring) {
            Bundle params = new Bundle();
            params.putBoolean("tipo_normal", true);
            params.putBoolean("es_reto", challengeMode);
            params.putInt("nivel", nivel);
            analytics.logEvent("nueva_partida", params);
        }
        firstRound = true;
        // Numero de ronda: distinto para modo reto y para modo supervivencia
        if (challengeMode) {
            String[] nombres = getResources().getStringArray(R.array.niveles_rapidez);
            // The speed setting is the index into the string array of speed names shown in the
            // label.
            String nivelRapidez = nombres[GameSettings.getInstance().getSpeed()];
            roundLabel = getResources().getString(R.string.nombre_reto_normal) + " " + nivelRapidez +
                    "  -  " +
                    getResources().getString(R.string.nombre_ronda) + " #";
            if (!restoring) {
                roundNumber = 0;
            } else {
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                roundNumber = prefs.getInt("num_ronda", 1) - 1;
            }
        } else {
            // In survival the round counter starts at the level, so speed settings begin further
            // up the scale.
            roundNumber = nivel;
            roundLabel = getResources().getString(R.string.nombre_super_normal) + "  -  " +
                    getResources().getString(R.string.nombre_nivel) + " #";
        }
        moveStartTime = engine.getMoveStartTime();
        // The hand sprite is created at handPos, which layoutTable set to centerPos.
        handImage = new ImageView(this);
        handImage.setImageResource(R.drawable.mano_abierta);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.setMargins(handPos[0], handPos[1], 0, 0);
        handImage.setLayoutParams(lp);
        table.addView(handImage);
        if (soundEnabled) {
            initSounds();
        } else {
            nextRound();
        }
    }

    /**
     * Adds placeholder images for every slot before any card view exists, so cards drawn later
     * appear above them. The draw-pile placeholders are not kept in a field; drawButton is added
     * last, over the index-0 draw pile.
     */
    private void createSlotViews() {
        this.discardSlotViews = new ImageView[2];
        for (int i = 0; i < 2; i++) {
            this.discardSlotViews[i] = new ImageView(this);
            this.discardSlotViews[i].setImageResource(R.drawable.hueco_carta);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.setMargins(discardX[i], discardY[i], 0, 0);
            this.discardSlotViews[i].setLayoutParams(lp);
            table.addView(this.discardSlotViews[i]);
        }
        ImageView[] slots = new ImageView[2];
        for (int i = 0; i < 2; i++) {
            slots[i] = new ImageView(this);
            slots[i].setImageResource(R.drawable.hueco_carta);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.setMargins(drawX[i], drawPileY[i], 0, 0);
            slots[i].setLayoutParams(lp);
            table.addView(slots[i]);
        }
        this.tableauSlotViews = new ImageView[2][4];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                this.tableauSlotViews[i][j] = new ImageView(this);
                this.tableauSlotViews[i][j].setImageResource(R.drawable.hueco_carta);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.setMargins(tableauX[i][j], tableauY[i][j], 0, 0);
                this.tableauSlotViews[i][j].setLayoutParams(lp);
                table.addView(this.tableauSlotViews[i][j]);
            }
        }
        this.drawButton = new ImageView(this);
        this.drawButton.setImageResource(R.drawable.hueco_mano);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.setMargins(drawX[0], drawPileY[0], 0, 0);
        drawButton.setLayoutParams(lp);
        table.addView(drawButton);
    }

    /**
     * Starts a new deal in survival mode after a round win: it removes every card view, creates a
     * fresh model and 40 new views, then calls nextRound. roundNumber is kept, so the next round
     * is faster.
     */
    private void restartGame() {
        drawRequested = false;
        waitingForPlayer = false;
        roundOver = false;
        // Eliminar cartas que quedasen de la partida anterior
        for (int j = 0; j < 2; j++) {
            // Removing from the end keeps the remaining indexes valid while the list shrinks.
            for (int i = discardPiles[j].size() - 1; i >= 0; i--) {
                CardImageView view = discardPiles[j].remove(i);
                table.removeView(view);
            }
            for (int i = drawPiles[j].size() - 1; i >= 0; i--) {
                CardImageView view = drawPiles[j].remove(i);
                table.removeView(view);
            }
            for (int k = 0; k < 4; k++)
                for (int i = tableauPiles[j][k].size() - 1; i >= 0; i--) {
                    CardImageView view = tableauPiles[j][k].remove(i);
                    table.removeView(view);
                }
        }
        gameState = new GameState();
        dealStartingCards(20);
        nextRound();
    }

    /**
     * One step of the engine chain. It takes the engine's next move, animates the hand and any
     * carried card, and for type 4 applies the decided move to the views and model. firstMove true
     * assumes the previous leg was completed and jumps handPos to its end; false keeps the
     * estimate from updateHandPosition.
     */
    private void applyCurrentMove(boolean firstMove) {
        Pseudoevento move = engine.takeNextMove();
        moveStartTime = engine.getMoveStartTime();
        int delay = 0;
        if (firstMove) {
            handPos[0] = animTo[0];
            handPos[1] = animTo[1];
        }
        animFrom[0] = handPos[0];
        animFrom[1] = handPos[1];
        // origen is the source pile index and destino the target pile, or -1 for the draw pile
        // when the move is type 1.
        int slotIndex = move.getOrigen();
        int side = move.getDestino();
        boolean rep_anim = true;
        switch (move.getTipo()) {
            case 0:
                /* sin movimiento del motor */
                rep_anim = false;
                break;
            case 1:
                /* llevar la mano abierta al centro, al mazo o a una pila del motor */
                waitingForPlayer = false;
                setHandImage(true);
                if (roundOver) {
                    animTo[0] = centerPos[0];
                    animTo[1] = centerPos[1];
                } else {
                    // The hand aims one step past the top of the index-1 draw stack, where its
                    // size puts the offset.
                    if (side == -1) {
                        animTo[0] = drawX[1] - (stackOffsetX * drawPiles[1].size()) / 40;
                        animTo[1] = drawPileY[1] - (stackOffsetY * drawPiles[1].size()) / 40;
                    } else {
                        // Over an index-1 column the hand aims at the slot one card above the
                        // current top.
                        animTo[0] = tableauX[1][side] - (stackOffsetX * ((tableauPiles[1][side].size())) * 2) / 40;
                        animTo[1] = tableauY[1][side] - (stackOffsetY * ((tableauPiles[1][side].size())) * 2) / 40;
                    }
                }
                int distance = distanceBetween(animFrom, animTo);
                // Travel time is the fixed start-up time plus distance over speed: 450 px at 900
                // px/s with baseDurationMs 60 gives 60 + 500 = 560 ms.
                delay = baseDurationMs + 1000 * distance / pixelsPerSecond;
                animateCard(handImage, animFrom, animTo, delay, 0);
                // Raised after the card animation so the hand sprite draws above the card it
                // carries.
                handImage.bringToFront();
                break;
            case 2:
                /* llevar la carta superior de una pila del motor a otra de sus pilas */
                waitingForPlayer = false;
                if (soundEnabled) playSound(3);
                setHandImage(false);
                // The carried card and the hand move together toward the next free position on
                // pile side.
                animTo[0] = tableauX[1][side] -
                        (stackOffsetX * 2 * tableauPiles[1][side].size() + 1) / 40;
                animTo[1] = tableauY[1][side] -
                        (stackOffsetY * 2 * tableauPiles[1][side].size() + 1) / 40;
                distance = distanceBetween(animFrom, animTo);
                delay = baseDurationMs + (1000 * distance) / pixelsPerSecond;
                animateCard(handImage, animFrom, animTo, delay, 0);
                // The view stays in its origin list for now; the type 4 step moves it between
                // lists and updates the model.
                lastMovedCard = tableauPiles[1][slotIndex]
                        .get(tableauPiles[1][slotIndex].size() - 1);
                animateCard(lastMovedCard, animFrom, animTo, delay, 0);
                handImage.bringToFront();
                break;
            case 3:
                /* llevar la carta superior de una pila del motor a una pila de descarte */
                waitingForPlayer = false;
                if (soundEnabled) playSound(3);
                setHandImage(false);
                // Target is the position just above the current top of discard pile side.
                animTo[0] = discardX[side] -
                        (stackOffsetX * discardPiles[side].size() + 1) / 40;
                animTo[1] = discardY[side] -
                        (stackOffsetY * discardPiles[side].size() + 1) / 40;
                distance = distanceBetween(animFrom, animTo);
                delay = baseDurationMs + 1000 * distance / pixelsPerSecond;
                animateCard(handImage, animFrom, animTo, delay, 0);
                lastMovedCard = tableauPiles[1][slotIndex]
                        .get(tableauPiles[1][slotIndex].size() - 1);
                animateCard(lastMovedCard, animFrom, animTo, delay, 0);
                handImage.bringToFront();
                break;
            case 4:
                /* ejecutar la jugada decidida por el motor al llegar la mano */
                waitingForPlayer = false;
                // A type 4 step waits dealDelayMs before the next one, plus the flip time when a
                // card is turned.
                delay = dealDelayMs;
                Pseudoevento followUp = engine.getDecidedMove();
                switch (followUp.getTipo()) {
                    case 1:
                        // A target of -1 means the engine wants to draw. It waits here unless the
                        // player has already asked. The chain stops; startDrawCards starts it again.
                        if (followUp.getDestino() == -1) {
                            // robar cartas: esperar a que el jugador tambien quiera robar
                            waitingForPlayer = true;
                            rep_anim = false;
                            if (drawRequested) startDrawCards();
                        } else {
                            // girar la carta superior de una pila del motor
                            setHandImage(false);
                            // The model reveals the card first, and that value is handed to the
                            // view flip.
                            Card data = gameState.revealTopCard(1, followUp.getDestino());
                            flipTopCard(1, followUp.getDestino(), data, 0);
                            delay += getResources().getInteger(
                                    R.integer.dur_flip);
                            // After the flip, runBotTurn tells the engine the new table so it can
                            // plan with the revealed card.
                            handler.postDelayed(onTurnRunnable,
                                    getResources().getInteger(
                                            R.integer.dur_flip));
                        }
                        break;
                    case 2:
                        /* mover la carta a otra pila del motor */
                        if (soundEnabled) playSound(4);
                        // View lists and model are moved in step so later moves address the right
                        // top card.
                        lastMovedCard = tableauPiles[1][followUp.getOrigen()]
                                .get(tableauPiles[1][followUp.getOrigen()].size() - 1);
                        tableauPiles[1][followUp.getOrigen()].remove(lastMovedCard);
                        tableauPiles[1][followUp.getDestino()].add(lastMovedCard);
                        gameState.moveCard(1, followUp.getOrigen(), followUp.getDestino());
                        break;
                    case 3:
                        /* intentar jugar la carta en una pila de descarte */
                        lastMovedCard = tableauPiles[1][followUp.getOrigen()]
                                .get(tableauPiles[1][followUp.getOrigen()].size() - 1);
                        // The play can be rejected because the index-0 side may have changed the
                        // discard top while the card was in flight.
                        boolean played =
                                this.tryPlayCard(
                                        lastMovedCard,
                                        1,
                                        followUp.getOrigen(),
                                        followUp.getDestino());
                        if (played) {
                            if (soundEnabled) playSound(5);
                        } else {
                            if (soundEnabled) playSound(7);
                            // On rejection a type 5 move with the same card and piles is queued;
                            // finishRound and onPlayerTurnChanged treat type 5 as a card still in
                            // the hand.
                            Pseudoevento ev = new Pseudoevento(5);
                            ev.setCarta(followUp.getCarta());
                            ev.setOrigen(followUp.getOrigen());
                            ev.setDestino(followUp.getDestino());
                            engine.addMove(ev);
                        }
                        break;
                }
                // The engine is told the new table unless it has paused to wait for a draw.
                if (!waitingForPlayer) notifyEngineState(true);
                break;
        }
        // Type 0 and a decided draw end the chain. Every other move schedules the next one after
        // its own animation time.
        if (rep_anim) handler.postDelayed(onMoveRunnable, delay);
    }

    /**
     * Creates the SoundPool with up to eight streams, using the builder with game audio attributes
     * on API 21 and later and the older constructor below that, then starts the chained load of
     * all samples.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initSounds() {
        // Hardware volume keys then adjust the music stream that playSound reads.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(8)
                    .setAudioAttributes(audioAttributes)
                    .build();
        } else {
            soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        }
        // One id per resource below; the position in this list is the number passed to playSound.
        soundIds = new int[11];
        // Loading starts at index 0 and each completion loads the next, so the samples load one at
        // a time.
        loadSound(0, new int[]{
                R.raw.barajeo,
                R.raw.girar_carta,
                R.raw.empezar,
                R.raw.echar_carta,
                R.raw.deslizar_carta,
                R.raw.acierto,
                R.raw.error_humano,
                R.raw.error_bot,
                R.raw.fin_juego,
                R.raw.gana,
                R.raw.pierde});
    }

    /**
     * Resolves a finished drag after all drop listeners have reported. A drop outside any slot
     * slides the card home, a discard drop tries a play, and an empty or face-down column takes
     * the card as a move.
     */
    private void onCardDropped() {
        if (dragTargetSlot == -1) {
            // Carta arrastrada al aire, volver a su lugar anterior
            draggedCard.post(() -> showDraggedCard());
            if (soundEnabled) playSound(6);
            // Falls back to column 0 if the dragged view is not found among the tops.
            int slotIndex = 0;
            // buscar la pila a la que pertenece la carta
            for (int col = 0; col < 4; col++)
                if (gameState.hasCards(0, col)) {
                    CardImageView v = tableauPiles[0][col]
                            .get(tableauPiles[0][col].size() - 1);
                    if (draggedCard == v) {
                        slotIndex = col;
                        break;
                    }
                }
            // Home position is the top of the card's own column.
            int destination[] = new int[2];
            destination[0] = tableauX[0][slotIndex] -
                    (stackOffsetX * 2 * (tableauPiles[0][slotIndex].size() - 1)) / 40;
            destination[1] = tableauY[0][slotIndex] -
                    (stackOffsetY * 2 * (tableauPiles[0][slotIndex].size() - 1)) / 40;
            int distance = distanceBetween(destination, dragPosition);
            // Return time scales with distance: 612 px against a maxDistance of 3060 gives 100 +
            // 200 = 300 ms.
            int delay = 100 + 1000 * distance / maxDistance;
            animateCard(draggedCard, dragPosition, destination, delay,0);
        } else if (droppedOnDiscard) {
            int slotIndex = 0;
            // buscar la pila a la que pertenece la carta
            for (int col = 0; col < 4; col++)
                if (tableauPiles[0][col].size() != 0 && tableauPiles[0][col].contains(draggedCard)) {
                    slotIndex = col;
                    break;
                }
            // intentar jugar la carta
            boolean played = tryPlayCard(draggedCard, 0, slotIndex, dragTargetSlot);
            if (played) {
                if (soundEnabled) playSound(5);
                // Placed straight at its new discard top without an animation; index size - 1 is
                // its own position after the add.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.setMargins(
                        discardX[dragTargetSlot] -
                                (stackOffsetX * (discardPiles[dragTargetSlot].size() - 1)) / 40,
                        discardY[dragTargetSlot] -
                                (stackOffsetY * (discardPiles[dragTargetSlot].size() - 1)) / 40,
                        0,
                        0);
                draggedCard.setLayoutParams(lp);
                // After dealDelayMs the engine gets a chance to react, unless the play ended the
                // round.
                handler.postDelayed(() -> afterCardPlayed(), dealDelayMs);
            } else {
                if (soundEnabled) playSound(6);
                int destination[] = new int[2];
                // On rejection the card starts at the discard top position and slides back to its
                // column over 500 ms.
                destination[0] = discardX[dragTargetSlot] -
                        (stackOffsetX * discardPiles[dragTargetSlot].size()) / 40;
                destination[1] = discardY[dragTargetSlot] -
                        (stackOffsetY * discardPiles[dragTargetSlot].size()) / 40;
                int source[] = new int[2];
                source[0] = tableauX[0][slotIndex] -
                        (stackOffsetX * 2 * (tableauPiles[0][slotIndex].size() - 1)) / 40;
                source[1] = tableauY[0][slotIndex] -
                        (stackOffsetY * 2 * (tableauPiles[0][slotIndex].size() - 1)) / 40;
                animateCard(draggedCard, destination, source, 500, 0);
            }
            // Visibility is restored through the view's message queue, after the layout and
            // animation calls made above.
            draggedCard.post(() -> restoreDraggedCard());
        } else {
            if (soundEnabled) playSound(4);
            draggedCard.bringToFront();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // Index size, read before the add, is the position the card will have as the new top
            // of the target column.
            lp.setMargins(tableauX[0][dragTargetSlot] -
                            (stackOffsetX * 2 * tableauPiles[0][dragTargetSlot].size()) / 40,
                    tableauY[0][dragTargetSlot] -
                            (stackOffsetY * 2 * tableauPiles[0][dragTargetSlot].size()) / 40, 0, 0);
            draggedCard.setLayoutParams(lp);
            draggedCard.post(() -> showMovedCard());
            // The source column is found by membership, and the model records the move under the
            // same indexes.
            for (int i = 0; i < 4; i++)
                if (tableauPiles[0][i].contains(draggedCard)) {
                    tableauPiles[0][i].remove(draggedCard);
                    gameState.moveCard(0, i, dragTargetSlot);
                    break;
                }
            tableauPiles[0][dragTargetSlot].add(draggedCard);
        }
        // eliminar comportamiento drop de las pilas
        draggedCard.setOnTouchListener(null);
        for (int col = 0; col < 4; col++) tableauSlotViews[0][col].setOnDragListener(null);
        if (!roundOver) enableCardListeners();
    }

    /**
     * Plays the top card of a side's column onto a discard pile if the model allows it, for either
     * side. Synchronized so the two sides' plays are checked one at a time. It returns false once
     * a winner exists.
     */
    private synchronized boolean tryPlayCard(
            CardImageView view,
            int player,
            int slot,
            int placement
    ) {
        if (gameState.getWinner() != -1) {
            return false;
        }
        boolean played = gameState.playCard(player, slot, placement);
        if (played) {
            tableauPiles[player][slot].remove(view);
            discardPiles[placement].add(view);
            // Z-order after a play: the played card, then the engine's carried card if a type 2 or
            // 3 move is in progress, then the hand on top.
            view.bringToFront();
            if ((engine.getCurrentMove().getTipo() == 2) ||
                    (engine.getCurrentMove().getTipo() == 3)) {
                lastMovedCard.bringToFront();
            }
            handImage.bringToFront();
            int ganador = gameState.getWinner();
            // A play that empties a side makes a winner, and the round is closed before returning.
            if (ganador != -1) finishRound(ganador);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves every tableau card of one side onto its draw pile, top cards first and column by
     * column, each starting 200 ms after the previous, and returns how many were moved. Ten cards
     * start their last 500 ms slide at 1800 ms, which is why callers wait 500 + 200·count.
     */
    private int returnTableauToDraw(int player) {
        int cards = 0;
        for (int col = 0; col < 4; col++) {
            while (!tableauPiles[player][col].isEmpty()) {
                CardImageView view = tableauPiles[player][col]
                        .get(tableauPiles[player][col].size() - 1);
                int[] source = new int[2];
                source[0] = tableauX[player][col] -
                        (stackOffsetX * 2 * (tableauPiles[player][col].size() - 1)) /
                                40;
                source[1] = tableauY[player][col] -
                        (stackOffsetY * 2 * (tableauPiles[player][col].size() - 1)) /
                                40;
                drawPiles[player].add(view);
                tableauPiles[player][col].remove(view);
                int[] destination = new int[2];
                destination[0] = drawX[player] - (stackOffsetX * (drawPiles[player].size() - 1)) / 40;
                destination[1] = drawPileY[player] - (stackOffsetY * (drawPiles[player].size() - 1)) /
                        40;
                view.setCartaTapada(false);
                view.bringToFront();
                animateCard(view, source, destination, 500, cards * 200);
                cards++;
            }
        }
        return cards;
    }

    /**
     * Starts a round: in survival it sets speed from the round counter, preloads an interstitial,
     * increments and shows the round number, then either rebuilds the views of a restored game
     * (starting play after 1000 ms) or deals (after 4500 ms).
     */
    private void nextRound() {
        int delay;
        if (!challengeMode)
            // en modo supervivencia, configurar la rapidez segun la ronda
            configureSpeed(roundNumber, challengeMode);
        loadInterstitialAd();
        roundNumber++;
        String marcador =  roundLabel + roundNumber;
        TextView txtMarcador = findViewById(R.id.marcador);
        txtMarcador.setText(marcador);
        if (restoring) {
            delay = 1000;
            createCardViews();
        } else {
            // The deal's last card starts at 3000 ms and lasts 1000 ms, and the last flip is
            // scheduled at 4200 ms, so play begins after the deal has settled.
            delay = 4500;
            dealInitialCards();
        }
        handler.postDelayed(() -> startTurn(), delay);
    }

    /**
     * Deals in passes: pass k gives one card to each column from k to 3 for both sides, so columns
     * hold 1, 2, 3 and 4 cards. Each card starts at k·800 + i·200 ms and slides for 1000 ms.
     */
    private void dealInitialCards() {
        gameState.deal();
        for (int k = 0; k < 4; k++) {
            for (int i = k; i < 4; i++) {
                for (int player = 0; player < 2; player++) {
                    if (!drawPiles[player].isEmpty()) {
                        CardImageView card = drawPiles[player]
                            .get(drawPiles[player].size() - 1);
                        int source[] = new int[2];
                        source[0] = drawX[player] -
                                (stackOffsetX * (drawPiles[player].size() - 1)) / 40;
                        source[1] = drawPileY[player] -
                                (stackOffsetY * (drawPiles[player].size() - 1)) / 40;
                        drawPiles[player].remove(card);
                        tableauPiles[player][i].add(card);
                        int[] destination = new int[2];
                        destination[0] = tableauX[player][i] -
                                (stackOffsetX * 2 * (tableauPiles[player][i].size() - 1)) / 40;
                        destination[1] = tableauY[player][i] -
                                (stackOffsetY * 2 * (tableauPiles[player][i].size() - 1)) / 40;
                        if (soundEnabled)
                            handler.postDelayed(() -> playFlipSound(), k * 800 + i * 200);
                        animateCard(card, source, destination, 1000, k * 800 + i * 200);
                    }
                }
            }
            // The model reveals each column's top now; the view flips 1000 ms after its pass
            // begins. Later passes never add to column k, so the top looked up now stays the top.
            if (!tableauPiles[0][k].isEmpty())
                flipTopCard(
                        0,
                        k,
                        gameState.revealTopCard(0, k),
                        (k + 1) * 800 + 200);
            if (!tableauPiles[1][k].isEmpty())
                flipTopCard(
                        1,
                        k,
                        gameState.revealTopCard(1, k),
                        (k + 1) * 800 + 200);
        }
    }

    /**
     * Load-complete step of the sound chain: it advances to the next resource, and after the last
     * one plays the shuffle sample (not when restoring) and starts the round. The load status is
     * not checked.
     */
    private void onSoundLoaded(
            int index,
            int[] resources,
            SoundPool soundPool,
            int sampleId,
            int status
    ) {
        index++;
        if (resources.length == index) {
            if (soundEnabled && !restoring) playSound(0);
            nextRound();
        } else loadSound(index, resources);
    }

    /**
     * Runs the between-rounds sequence for the result code from continueAfterAd. A winner of 1
     * makes the opponent take a pile, 0 lets the touch player choose, and -1 is the tie-break
     * race.
     */
    private void beginRoundAnimation(int playerWins) {
        int delay = 0;
        loadInterstitialAd();
        drawRequested = false;
        waitingForPlayer = false;
        roundOver = false;
        finalRound = false;
        pendingInterrupt = false;
        switch (playerWins) {
            case 1:
                // Opponent won: the index-0 tableau goes back to its draw pile, and the hand
                // reaches for the smaller discard pile, or the right one on a tie.
                gameState.collectLoserTableau();
                int destinationEnd = returnTableauToDraw(0);
                delay = 500 + 200 * destinationEnd;
                int puntos1 = gameState.getDiscardPileSize(0);
                int puntos2 = gameState.getDiscardPileSize(1);
                int ganador;
                if (puntos1 < puntos2) {
                    ganador = 0;
                } else {
                    ganador = 1;
                }
                int now[] = new int[2], then[] = new int[2];
                now[0] = handPos[0];
                now[1] = handPos[1];
                then[0] = discardX[ganador] - (stackOffsetX * discardPiles[ganador].size()) / 40;
                then[1] = discardY[ganador] - (stackOffsetY * discardPiles[ganador].size()) / 40;
                int distance =  distanceBetween(now, then);
                // With baseDurationMs 60, 450 px and 900 px/s: move = (60 + 500)·2 = 1120 ms, and
                // halt = 1120 + 360 = 1480 ms, when the hand starts back.
                int move = (baseDurationMs + ((1000 * distance) / pixelsPerSecond)) * 2;
                int halt = move + dealDelayMs * 2;
                animateCard(handImage, now, then, move, 0);
                animateCard(handImage, then, now, move, halt);
                handler.postDelayed(() -> closeHandAfterDeal(), move);
                handler.postDelayed(() -> openHandAfterDeal(), halt);
                // The pile transfer waits for whichever is later, the hand's return start or the
                // tableau return; with ten cards that is 2500 ms.
                delay = halt > delay ? halt : delay;
                handler.postDelayed(
                        () -> resolveRoundWinner(puntos1, puntos2),
                        delay);
                break;
            case 0:
                // Touch player won: the opponent's tableau returns and two selectors appear over
                // the discard piles, each calling transferPiles(0, pile).
                gameState.collectLoserTableau();
                returnTableauToDraw(1);
                choiceViews = new ImageView[2];
                for (int i = 0; i < 2; i++) {
                    choiceViews[i] = new ImageView(this);
                    choiceViews[i].setImageResource(R.drawable.hueco_mano);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lp.setMargins(
                            discardX[i] - (stackOffsetX * (discardPiles[i].size() - 1)) / 40,
                            discardY[i] - (stackOffsetY * (discardPiles[i].size() - 1)) / 40,
                            0,
                            0);
                    choiceViews[i].setLayoutParams(lp);
                    table.addView(choiceViews[i]);
                }
                choiceViews[0].setOnClickListener(
                        view -> onChoiceLeft(view));
                choiceViews[1].setOnClickListener(
                        view -> onChoiceRight(view));
                break;
            case -1:
                // Tie-break: both tableaus return, the hand goes to the centre, a 1200 ms
                // countdown runs, then selectors appear while the opponent reaches for the smaller
                // pile. Whichever calls transferPiles first decides.
                finalRound = true;
                gameState.collectBothTableaus();
                int leftDelay = 500 + 200 * returnTableauToDraw(0);
                int rightDelay = 500 + 200 * returnTableauToDraw(1);
                delay = leftDelay > rightDelay ? leftDelay : rightDelay;
                now = new int[2];
                then = new int[2];
                now[0] = handPos[0];
                now[1] = handPos[1];
                // handPos, animFrom and animTo are reset to the centre so later hand legs start
                // there.
                handPos[0] = centerPos[0];
                handPos[1] = centerPos[1];
                then[0] = centerPos[0];
                then[1] = centerPos[1];
                animTo[0] = centerPos[0];
                animTo[1] = centerPos[1];
                animFrom[0] = centerPos[0];
                animFrom[1] = centerPos[1];
                distance =  distanceBetween(now, then);
                int time = baseDurationMs + ((1000 * distance) / pixelsPerSecond);
                animateCard(handImage, now, then, time, 0);
                delay = time > delay ? time : delay;
                showCountdown(delay, 400);
                delay += 1200;
                int puntosHumano = gameState.getDiscardPileSize(0);
                int puntosMotor = gameState.getDiscardPileSize(1);

                if (puntosHumano < puntosMotor) {
                    ganador = 0;
                } else {
                    ganador = 1;
                }
                now = new int[2];
                now[0] = discardX[ganador] - (stackOffsetX * discardPiles[ganador].size()) / 40;
                now[1] = discardY[ganador] - (stackOffsetY * discardPiles[ganador].size()) / 40;
                distance =  distanceBetween(centerPos, now);
                // Here the reach time is 2·dealDelayMs plus travel; the hand closes at halt, opens
                // at halt2, and the opponent's claim lands at delay + dealDelayMs + move, between
                // the two.
                move = dealDelayMs * 2 + ((1000 * distance) / pixelsPerSecond);
                halt = delay + move;
                int halt2 = halt + dealDelayMs * 2;
                animateCard(handImage, centerPos, now, move, delay);
                animateCard(handImage, now, centerPos, move, halt2);
                handler.postDelayed(() -> closeHandAfterMove(), halt);
                handler.postDelayed(() -> openHandAfterMove(), halt2);
                handler.postDelayed(
                        () -> resolveRoundWinnerDelayed(puntosHumano, puntosMotor),
                        delay + dealDelayMs + move);
                // Selectors appear as the countdown ends, when the opponent's hand also starts
                // moving.
                handler.postDelayed(() -> showChoices(), delay);
                return;
        }
    }

    // llamado desde DelayedCardMove
    public static void startCoverCard(RapidoActivity activity, CardImageView card, int fromPile, int fromIndex,
            int toPile, int toIndex) {
        // Static entry that forwards to the private coverCard with the same arguments.
        activity.coverCard(card, fromPile, fromIndex, toPile, toIndex);
    }

    private void flipCardDelayed(CardImageView view, Card card) {
        flipCard(view,card);
    }

    /**
     * Handles a draw where neither side got a card: logs it, freezes the index-0 tops, and shows
     * the tie-break dialog with mode 1.
     */
    private void showNoCardsDialog() {
        Bundle params = new Bundle();
        params.putBoolean("tipo_normal", true);
        params.putBoolean("es_reto", challengeMode);
        // The logged key and value depend on mode: round number in challenge, level in survival.
        int nivel = challengeMode ? roundNumber : level;
        params.putInt(challengeMode ? "num_ronda" : "nivel", nivel);
        analytics.logEvent("sin_cartas", params);
        roundOver = true;
       for (int col = 0; col < 4; col++)
            if (gameState.hasCards(0, col)) {
                CardImageView card = tableauPiles[0][col]
                        .get(tableauPiles[0][col].size() - 1);
                card.setOnTouchListener(null);
                card.setOnClickListener(null);
            }
       String message =
               firstRound ?
                       getResources().getString(R.string.mensaje_desempate_primero) :
                       getResources().getString(R.string.mensaje_desempate);
        firstRound = false;
        // Mode 1 makes continueAfterAd start beginRoundAnimation(-1).
        dialogMode = 1;
        AlertDialog.Builder  builder = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.titulo_sin_cartas))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok,
                        (dialog, which) -> onNoCardsOk(dialog, which));
        dialog = builder.create();
        if (!isFinishing())
            dialog.show();
    }

    /**
     * Moves one card from position fromIndex of discard pile fromPile to position toIndex of draw
     * pile toPile. The slide waits half of R.integer.dur_tapar, so it begins while the cover
     * animator is halfway through.
     */
    private void coverCard(CardImageView card, int fromPile, int fromIndex, int toPile, int toIndex) {
        card.bringToFront();
        playCoverAnimation(card);
        int[] source = new int[2];
        source[0] = discardX[fromPile] - stackOffsetX * fromIndex / 40;
        source[1] = discardY[fromPile] - fromIndex * stackOffsetY / 40;
        int[] destination = new int[2];
        destination[0] = drawX[toPile] - stackOffsetX * toIndex / 40;
        destination[1] = drawPileY[toPile] - stackOffsetY * toIndex / 40;
        int duration = getResources().getInteger(R.integer.dur_tapar);
        animateCard(card, source, destination, duration, duration / 2);
    }

    /**
     * Runs the cover animator on the card and, after half of R.integer.dur_tapar, plays the turn
     * sound and calls setCartaTapada(false) on it.
     */
    private void playCoverAnimation(CardImageView card) {
        AnimatorSet set =
                (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.tapar);
        set.setTarget(card);
        set.start();
        int duration = getResources().getInteger(R.integer.dur_tapar)  / 2;
        handler.postDelayed(
                () -> coverCardAfterFlip(card),
                duration);
    }

    private void playDealSound() {
        playSound(0);
    }

    /**
     * Decides whether enough foreground time has passed for an interstitial: adIntervalMs between
     * rounds, 50000 ms otherwise. With 150000 ms stored and 70000 ms since resume, 220000 exceeds
     * 210000, so it is true.
     */
    private boolean canShowAd(boolean betweenRounds) {
        if (noAds) return false;
        long interval = adIntervalMs;
        if (!betweenRounds) {
            interval = 50000;
        }
        // resumeTime is set in onResume, so the current foreground span is counted.
        return (adElapsedMs + new Date().getTime() - resumeTime.getTime()) > interval;
    }

    /**
     * OK handler of the end-of-game dialog, which uses the shorter 50000 ms threshold.
     */
    private void onAdDialogOk(DialogInterface dialog, int which) {
        if (canShowAd(false) && interstitialAd != null)
            showInterstitial();
        else
            continueAfterAd();
    }

    /**
     * Plays the sample at the music stream's current volume as a fraction of its maximum; 7 of 15
     * gives about 0.47 on both channels.
     */
    private void playSound(int id) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = actualVolume / maxVolume;
        soundPool.play(soundIds[id], volume, volume, 1, 0, 1f);
    }

    /**
     * OK handler of the round-end dialog; both paths end in continueAfterAd, directly or after the
     * ad.
     */
    private void onWinDialogOk(DialogInterface dialog, int which) {
        if (canShowAd(true) && interstitialAd != null)
            showInterstitial();
        else
            continueAfterAd();
    }

    /**
     * Slides a view from p0 to p1 over duration ms. The layout is moved to p1 at once and a
     * translation starting at p0 - p1 brings it visually into place. A non-zero delay defers the
     * whole step through animateStartMove, and until then the view stays where it is.
     */
    private void animateCard(View view, int p0[], int p1[], int duration, int delay) {
        if (delay == 0) {
            view.bringToFront();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.setMargins(p1[0], p1[1], 0, 0);
            TranslateAnimation anim = new TranslateAnimation(
                    -(p1[0] - p0[0]),
                    0,
                    -(p1[1] - p0[1]),
                    0);
            anim.setDuration(duration);
            anim.setFillAfter(true);
            view.setLayoutParams(lp);
            view.startAnimation(anim);
        } else {
            handler.postDelayed(
                    () -> animateStartMove(view, p1, p0, duration),
                    delay);
        }
    }

    /**
     * Second half of a flip: sets the face and plays the turn sound, index 1.
     */
    private void revealCard(CardImageView view, Card data) {
        if (soundEnabled) {
            playSound(1);
        }
        view.setCarta(data, false);
    }

    /**
     * Lets the engine react after the touch player's play changed the table. A card in flight that
     * can no longer be played is dropped at the hand, and a hand still heading to the same place
     * keeps going; otherwise the chain is cancelled and endTurn is posted.
     */
    private void onPlayerTurnChanged() {
        updateHandPosition();
        switch (engine.getCurrentMove().getTipo()) {
            case 3:
                Card last = engine.getCurrentMove().getCarta();
                // The carried card is checked against the current top of its target discard pile.
                boolean correct = last.canPlayOn(discardPiles[engine.getCurrentMove().getDestino()]
                        .get(discardPiles[engine.getCurrentMove().getDestino()].size() - 1)
                        .getCarta());
                if (correct) return;
                lastMovedCard.clearAnimation();
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.setMargins(handPos[0], handPos[1], 0, 0);
                lastMovedCard.setLayoutParams(lp);
                if (soundEnabled) playSound(7);
                // la mano vuelve tambien a su posicion
            case 1:
                // Guard needed because type 3 falls through to here.
                if (engine.getCurrentMove().getTipo() == 1) {
                    notifyEngineState(true);
                    Pseudoevento tmp = engine.getPlannedMove();
                    // When the engine still plans to go to the same place, the current leg
                    // continues untouched.
                    if ((tmp.getTipo() == 1) &&
                            (tmp.getDestino() == engine.getCurrentMove().getDestino())) {
                        return;
                    }
                }
                handImage.clearAnimation();
                lp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.setMargins(handPos[0], handPos[1], 0, 0);
                handImage.setLayoutParams(lp);
                break;
            // Types 0, 4 and 5 have nothing to snap; type 2 and any other type return without
            // touching the chain.
            case 0:
            case 4:
            case 5:
                break;
            default:
                return;
        }
        // All three runnables are cancelled so no old step runs, then endTurn runs after half a
        // flip time.
        handler.removeCallbacks(onTurnRunnable);
        handler.removeCallbacks(onMoveRunnable);
        handler.removeCallbacks(onEndRunnable);
        handler.postDelayed(onEndRunnable, getResources().getInteger(R.integer.dur_flip) / 2);
    }

    /**
     * Flips the face-down top card that was clicked, in model and view, with listeners off during
     * the flip. Column 0 is used when the clicked view is not found.
     */
    private void onDrawClick(View clickedView) {
        int col = 0;
        for (int i = 0; i < 4; i++)
            if (gameState.hasCards(0, i)) {
                CardImageView card = tableauPiles[0][i]
                        .get(tableauPiles[0][i].size() - 1);
                card.setOnTouchListener(null);
                card.setOnClickListener(null);
                if (card == clickedView) col = i;
            }
        flipTopCard(0, col, gameState.revealTopCard(0, col), 0);
        if (!roundOver) enableCardListeners();
    }

    /**
     * Touch listener of face-up tops: ACTION_DOWN starts a system drag and hides the card,
     * ACTION_UP shows it and re-arms the tops, and other actions are left unhandled.
     */
    private boolean onCardTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startDrag(view);
            View.DragShadowBuilder builder = new View.DragShadowBuilder(view);
            // The view itself is the drag's local state and no clip data is sent; only the shadow
            // is visible while dragging.
            view.startDrag(null, builder, view, 0);
            view.clearAnimation();
            view.setVisibility(View.INVISIBLE);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            view.clearAnimation();
            view.setVisibility(View.VISIBLE);
            if (!roundOver) enableCardListeners();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Records a draw request; the draw starts now only if the engine is already waiting for it,
     * otherwise the engine's own draw decision in applyCurrentMove starts it.
     */
    private void onHandClick(View view) {
        drawRequested = true;
        if (waitingForPlayer && !roundOver) startDrawCards();
    }

    /**
     * Sends the table to the engine unless the round ended meanwhile.
     */
    private void runBotTurn() {
        if (!roundOver) notifyEngineState(true);
    }

    private void animateHumanMove() {
        // Continues the engine chain assuming the hand finished its previous leg.
        applyCurrentMove(true);
    }

    private void endTurn() {
        // The hand position is not recomputed here, because onPlayerTurnChanged already did it
        // before cancelling the chain.
        notifyEngineState(false);
        applyCurrentMove(false);
    }

    /**
     * Begins play after a deal or restore. A model that already has a winner goes straight to
     * finishRound; otherwise it arms the touch side, registers drop targets and starts the engine
     * chain.
     */
    private void startTurn() {
        gameInProgress = true;
        // Clearing restoring here makes later rounds deal normally and lets the shuffle sound
        // play.
        restoring = false;
        int result = gameState.getWinner();
        if (result != -1) {
            finishRound(result);
        } else {
            if (soundEnabled) {
                playSound(2);
            }
            setHandImage(true);
            showDrawPile();
            enableCardListeners();
            setupDragTargets();
            notifyEngineState(true);
            applyCurrentMove(true);
        }
    }

    private static void setCountdownThree(TextView view) {
        view.setText("3");
    }

    private static void setCountdownTwo(TextView view) {
        view.setText("2");
    }

    private static void setCountdownOne(TextView view) {
        view.setText("1");
    }

    /**
     * Last step of showCountdown, removing the text view from the table.
     */
    private void removeCountdown(TextView view) {
        table.removeView(view);
    }

    private void flipCardAfterMove(CardImageView view, Card data) {
        flipCard(view, data);
    }

    /**
     * Opens the games URL string resource with ACTION_VIEW.
     */
    private void openGamesPage(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getResources().getString(R.string.url_juegos_don_naipe)));
        startActivity(intent);
    }

    /**
     * Exit confirmed from the back-key dialog: pending steps are cancelled and gameInProgress
     * cleared, so onStop saves no game. The activity finishes directly or, through dialogMode 2,
     * after an interstitial.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        analytics.logEvent("abandonar_partida", null);
        handler.removeCallbacksAndMessages(null);
        gameInProgress = false;
        dialogMode = 2;
        if (!noAds && interstitialAd != null) {
            showInterstitial();
        } else {
            finish();
        }
    }

    /**
     * Declines the saved game: both flags are cleared, and recreate runs onCreate again, whose
     * layout callback starts a new game.
     */
    private void onRestoreDeclined(SharedPreferences prefs, DialogInterface dialog, int which) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("guardar", false);
        edit.putBoolean("recuperar", false);
        edit.apply();
        gameInProgress = false;
        recreate();
    }

    /**
     * Accepts the saved game: recuperar makes the recreated activity read it as restoring.
     * gameInProgress false keeps this instance's onStop from marking another save.
     */
    private void onRestoreAccepted(SharedPreferences prefs, DialogInterface dialog, int which) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("guardar", false);
        edit.putBoolean("recuperar", true);
        edit.apply();
        gameInProgress = false;
        recreate();
    }

    private void showDraggedCard() {
        draggedCard.setVisibility(View.VISIBLE);
    }

    /**
     * Posted dealDelayMs after a successful discard play; skipped once the round has ended.
     */
    private void afterCardPlayed() {
        if (!roundOver) onPlayerTurnChanged();
    }

    private void restoreDraggedCard() {
        draggedCard.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the engine a snapshot of the table: index-1 tops, whether each is face-down, pile
     * heights, hand distance to each index-1 column, both discard tops and the index-0 tops.
     * Passing false keeps handPos as already computed.
     */
    private void notifyEngineState(boolean calcHandPos) {
        if (calcHandPos) updateHandPosition();
        Card[] computerTop = new Card[4];
        int[] computerHeights = new int[4];
        int[] handDistances = new int[4];
        boolean[] computerCovered = new boolean[4];
        Card[] playerTop = new Card[4];
        int computerRemaining = 0;
        int playerRemaining = 0;
        for (int col = 0; col < 4; col++) {
            // Distances are measured to each index-1 column's slot origin, not to the top of its
            // stack.
            handDistances[col] =
                    distance(
                            handPos[0],
                            handPos[1],
                            tableauX[1][col],
                            tableauY[1][col]);
            computerHeights[col] = tableauPiles[1][col].size();
            computerRemaining += computerHeights[col];
            if (computerHeights[col] > 0) {
                computerTop[col] = tableauPiles[1][col]
                        .get(tableauPiles[1][col].size() - 1).getCarta();
                // A top view without a card means a face-down card, as in startDrag.
                if (computerTop[col] == null) computerCovered[col] = true;
            }
            if (tableauPiles[0][col].size() > 0) {
                playerTop[col] = tableauPiles[0][col]
                        .get(tableauPiles[0][col].size() - 1).getCarta();
                playerRemaining += tableauPiles[0][col].size();
            }
        }
        Card[] lastDiscards = new Card[2];
        // An empty discard pile is sent as null.
        for (int j = 0; j < 2; j++)
            if (discardPiles[j].size() == 0)
                lastDiscards[j] = null;
            else lastDiscards[j] = discardPiles[j]
                    .get(discardPiles[j].size() - 1).getCarta();
        engine.update(
                computerTop,
                computerCovered,
                computerHeights,
                handDistances,
                lastDiscards,
                playerTop,
                computerRemaining == 1,
                playerRemaining == 1);
    }

    private void showMovedCard() {
        draggedCard.setVisibility(View.VISIBLE);
    }

    /**
     * Derives the hand speed from a level: pixelsPerSecond = width/2 + level·step, with step
     * width/3 in challenge and width/6 in survival. For 1080 px, challenge level 1 gives 540 + 360
     * = 900 px/s.
     */
    private void configureSpeed(int nivel, boolean reto) {
        int width = table.getWidth();
        int base = width / 2;
        pixelsPerSecond = base;
        int step;
        if (reto) {
            step = width / 3;
        } else {
            step = width / 6;
        }
        pixelsPerSecond = nivel * step + base;
        // baseDurationMs is the time to cross 1/20 of the width at that speed: 1080·1000 /
        // (900·20) = 60 ms, so dealDelayMs is 180.
        baseDurationMs = width * 1000 / (pixelsPerSecond * 20);
        dealDelayMs = baseDurationMs * 3;
        // Both branches give width/2 + 7·width/3, so maxDistance does not depend on level: 3060
        // for 1080 px.
        maxDistance = base + (reto ? step * 7 : step * 14);
    }

    /**
     * Plays sound index 3, the R.raw.echar_carta sample in load order.
     */
    private void playFlipSound() {
        playSound(3);
    }

    /**
     * Places drawButton over the top of the index-0 draw stack and shows it above the cards.
     */
    private void showDrawPile() {
        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(cardWidth,cardHeight);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.setMargins(
                drawX[0] - (stackOffsetX * (drawPiles[0].size() - 1)) / 40,
                drawPileY[0] - (stackOffsetY * (drawPiles[0].size() - 1)) / 40,
                0,
                0);
        drawButton.setLayoutParams(lp);
        drawButton.bringToFront();
        drawButton.setVisibility(View.VISIBLE);
    }

    /**
     * Called when the hand reaches the pile in beginRoundAnimation; it shows the closed hand and
     * plays sound index 3.
     */
    private void closeHandAfterDeal() {
        setHandImage(false);
        if (soundEnabled) {
            playSound(3);
        }
    }

    /**
     * Loads an interstitial when ads are on and none is held or the last load was more than
     * 1800000 ms (30 minutes) ago. The callbacks resume the game through continueAfterAd whether
     * the ad is dismissed or fails to show.
     */
    private void loadInterstitialAd() {
        if (!noAds && (interstitialAd == null ||
                (new Date().getTime() - lastAdLoadTime.getTime() > 1800000))) {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(this,
                    (String) getResources().getText(R.string.ad_rapido_int_unit_id),
                    adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            interstitialAd = ad;
                            // The load time gates the 30-minute reload in the condition above.
                            lastAdLoadTime = new Date();
                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    interstitialAd = null;
                                    continueAfterAd();
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    interstitialAd = null;
                                    continueAfterAd();
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // A shown ad restarts the foreground timer and lengthens the
                                    // next interval by 5000 ms; the time is also stored in a named
                                    // preferences file.
                                    resumeTime = new Date();
                                    adElapsedMs = 0;
                                    adIntervalMs += 5000;
                                    SharedPreferences prefs =
                                            getSharedPreferences("RapidoConfigFILE", MODE_PRIVATE);
                                    SharedPreferences.Editor edit = prefs.edit();
                                    edit.putLong("timestamp_anuncio", new Date().getTime());
                                    edit.apply();
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            // With the ad null, the next call loads again.
                            interstitialAd = null;
                        }
                    });
        }
    }

    private void openHandAfterDeal() {
        setHandImage(true);
    }

    /**
     * Loads one resource and registers the listener that continues the chain; the listener is
     * replaced each time, so it always carries the index being loaded.
     */
    private void loadSound(int index, int[] resources) {
        SoundPool.OnLoadCompleteListener loadListener = (soundPool, sampleId, status) ->
                onSoundLoaded(index, resources, soundPool, sampleId, status);
        soundPool.setOnLoadCompleteListener(loadListener);
        soundIds[index] = soundPool.load(this,resources[index],1);
    }

    /**
     * Gives the opponent the smaller discard pile, or pile 1 on a tie; 7 against 12 gives pile 0
     * to index 1 and pile 1 to index 0.
     */
    private void resolveRoundWinner(int puntos1, int puntos2) {
        if (puntos1 < puntos2) transferPiles(1, 0);
        else transferPiles(1, 1);
    }

    /**
     * Rebuilds every card view of a restored game from the model: tableau stacks with face-up tops
     * shown, draw stacks face-down, and discard stacks with their faces. Lists are filled bottom
     * to top so the last view is the top.
     */
    private void createCardViews() {
        for (int j = 0; j < 2; j++)
            for (int i = 0; i < 4; i++) {
                int cardsNumber = gameState.getPileSize(j, i);
                for (int k = 0; k < cardsNumber; k++) {
                    CardImageView view = new CardImageView(this);
                    view.setCartaTapada(false);
                    int x = tableauX[j][i] - (stackOffsetX * 2 * k) / 40;
                    int y = tableauY[j][i] - (stackOffsetY * 2 * k) / 40;
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lp.setMargins(x, y, 0, 0);
                    view.setLayoutParams(lp);
                    table.addView(view);
                    tableauPiles[j][i].add(view);
                }
                // Only face-up tops get a face; covered tops keep their back.
                if (cardsNumber > 0 && gameState.isTopFaceUp(j, i)) {
                    Card data = gameState.revealTopCard(j, i);
                    tableauPiles[j][i].get(tableauPiles[j][i].size() - 1).setCarta(data, false);
                }
            }
        for (int j = 0; j < 2; j++) {
            int cardsNumber = gameState.getDrawPileSize(j);
            for (int i = 0; i < cardsNumber; i++) {
                CardImageView view = new CardImageView(this);
                view.setCartaTapada(false);
                int x = drawX[j] - (stackOffsetX * i) / 40;
                int y = drawPileY[j] - (stackOffsetY * i) / 40;
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.setMargins(x, y, 0, 0);
                view.setLayoutParams(lp);
                table.addView(view);
                drawPiles[j].add(view);
            }
        }
        for (int j = 0; j < 2; j++) {
            int cardsNumber = gameState.getDiscardPileSize(j);
            for (int i = 0; i < cardsNumber; i++) {
                Card data = gameState.getDiscardCard(j, i);
                CardImageView view = new CardImageView(this);
                view.setCarta(data, false);
                int x = discardX[j] - (stackOffsetX * i) / 40;
                int y = discardY[j] - (stackOffsetY * i) / 40;
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.setMargins(x, y, 0, 0);
                view.setLayoutParams(lp);
                table.addView(view);
                discardPiles[j].add(view);
            }
        }
    }

    /**
     * Selector on the left pile after the touch player won a round.
     */
    private void onChoiceLeft(View view1) {
        table.removeView(choiceViews[0]);
        table.removeView(choiceViews[1]);
        transferPiles(0, 0);
    }

    /**
     * Resumes after a dialog and any interstitial, by dialogMode: 2 finishes the activity, 1
     * starts the tie-break, and 0 continues after a round result.
     */
    private void continueAfterAd() {
        switch (dialogMode) {
            case 2:
                finish();
                return;
            case 1:
                // In survival the counter is stepped back so the tie-break round keeps the same
                // number after nextRound increments it.
                if (!challengeMode) roundNumber--;
                beginRoundAnimation(-1);
                break;
            case 0:
                // A survival round win deals anew instead of splitting the piles.
                if (!challengeMode) {
                    restartGame();
                    return;
                }
                beginRoundAnimation(gameState.getWinner());
                break;
        }
    }

    private void onChoiceRight(View view2) {
        table.removeView(choiceViews[0]);
        table.removeView(choiceViews[1]);
        transferPiles(0, 1);
    }

    /**
     * Creates the 40 face-down card views: indexes below initialDraw go to index 0's draw pile,
     * the rest to index 1's, each shifted by its position in its own stack. With 20, card 25 is
     * position 5 of index 1's pile.
     */
    private void dealStartingCards(int initialDraw) {
        for (int i = 0; i < 40; i++) {
            int player = i < initialDraw ? 0 : 1;
            int cardIndex = i < initialDraw ? i : i - initialDraw;
            CardImageView card = new CardImageView(this);
            card.setCartaTapada(false);
            int x = drawX[player] - (stackOffsetX * cardIndex) / 40;
            int y = drawPileY[player] - (stackOffsetY * cardIndex) / 40;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.setMargins(x, y, 0, 0);
            card.setLayoutParams(lp);
            table.addView(card);
            drawPiles[player].add(card);
        }
    }

    /**
     * Called when the hand reaches the pile during the tie-break; it shows the closed hand and
     * plays sound index 3.
     */
    private void closeHandAfterMove() {
        setHandImage(false);
        if (soundEnabled) playSound(3);
    }

    /**
     * Flips the top card of a column now, or after delay ms; the view is chosen at call time.
     */
    private void flipTopCard(int player, int slot, Card data, int delay) {
        CardImageView card = tableauPiles[player][slot]
                .get(tableauPiles[player][slot].size() - 1);
        if (delay == 0) flipCard(card,data);
        else handler.postDelayed(() -> flipCardDelayed(card, data), delay);
    }

    private void openHandAfterMove() {
        setHandImage(true);
    }

    /**
     * Euclidean distance truncated to int; (0,0) to (3,4) gives 5.
     */
    private int distance(int handX, int handY, int slotX, int slotY) {
        return (int) Math.sqrt(Math.pow(handX - slotX, 2) + Math.pow(handY - slotY, 2));
    }

    /**
     * Same choice as resolveRoundWinner, used at the end of the tie-break race.
     */
    private void resolveRoundWinnerDelayed(int puntos1, int puntos2) {
        if (puntos1 < puntos2) transferPiles(1, 0);
        else transferPiles(1, 1);
    }

    private int distanceBetween(int[] p0, int[] p1) {
        return distance(p0[0], p0[1], p1[0], p1[1]);
    }

    /**
     * Selector on the left pile during the tie-break.
     */
    private void onChoiceLeftRetry(View view1) {
        table.removeView(choiceViews[0]);
        table.removeView(choiceViews[1]);
        transferPiles(0, 0);
    }

    /**
     * Gives pile choice to the named side and the other pile to the other side, moving each pile
     * card by card onto the draw piles, then starts the next round. In the tie-break only the
     * first call counts; a late opponent call just plays the error sound.
     */
    private synchronized void transferPiles(int player, int choice) {
        if (finalRound && pendingInterrupt) {
            if (soundEnabled && (player == 1))
                playSound(7);
            return;
        }
        if (finalRound) {
            // The first caller blocks the other; if the opponent wins, the selectors are removed
            // so the touch player cannot answer.
            pendingInterrupt = true;
            if (player == 1) {
                table.removeView(choiceViews[0]);
                table.removeView(choiceViews[1]);
                if (soundEnabled) playSound(6);
            }
        }
        gameState.assignDiscardPiles(player, choice);
        int finalWaitingTime = 0;
        for (int j = 0; j < 2; j++) {
            // With player 1 and choice 0, side 1 takes pile 0 and side 0 takes pile 1.
            int destination = (j == player) ? choice : ((choice == 0) ? 1 : 0);
            int base = drawPiles[j].size();
            int additions = discardPiles[destination].size();
            int count = additions - 1;
            while (count >= 0) {
                CardImageView card = discardPiles[destination].remove(count);
                drawPiles[j].add(card);
                // Cards go from the top down, one every R.integer.dur_tapar; the discard top
                // becomes position base of the draw pile, so the pile order is reversed.
                // DelayedCardMove gets the source pile, source index, target side and target
                // index.
                handler.postDelayed(new DelayedCardMove(this, card, destination, count, j, base + additions - 1 - count), (long) ((additions - 1) - count) * getResources().getInteger(R.integer.dur_tapar));
                count--;
            }

            if (soundEnabled && additions > 1) {
                // A shuffle sound follows the pile once more than one card moves.
                handler.postDelayed(() -> playDealSound(), (long) (additions + 1) * getResources().getInteger(R.integer.dur_tapar));
            }
            int duration = getResources().getInteger(R.integer.dur_tapar) * (additions + 1);
            // The next round waits for the longer transfer: piles of 12 and 5 wait 13 times
            // dur_tapar.
            finalWaitingTime = finalWaitingTime >= duration ? finalWaitingTime : getResources().getInteger(R.integer.dur_tapar) * (additions + 1);
        }
        handler.postDelayed(() -> nextRound(), finalWaitingTime);
    }

    private void onChoiceRightRetry(View view2) {
        table.removeView(choiceViews[0]);
        table.removeView(choiceViews[1]);
        transferPiles(0, 1);
    }

    /**
     * Registers the drop listeners that last for the whole game; the table's listener records drop
     * points, and each discard pile reports drops and drag ends.
     */
    private void setupDragTargets() {
        table.setOnDragListener(new BoardDragListener());
        discardSlotViews[0].setOnDragListener(new DiscardDragListener(0));
        discardSlotViews[1].setOnDragListener(new DiscardDragListener(1));
        dropTargetCount = 2;
    }

    /**
     * Shows the two tie-break selectors over the discard tops with the start sound; they call
     * transferPiles(0, pile).
     */
    private void showChoices() {
        if (soundEnabled) playSound(2);
        choiceViews =  new ImageView[2];
        for (int i = 0; i < 2; i++) {
            choiceViews[i] = new ImageView(this);
            choiceViews[i].setImageResource(R.drawable.hueco_mano);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.setMargins(
                    discardX[i] - (stackOffsetX * (discardPiles[i].size() - 1)) / 40,
                    discardY[i] - (stackOffsetY * (discardPiles[i].size() - 1)) / 40,
                    0,
                    0);
            choiceViews[i].setLayoutParams(lp);
            table.addView(choiceViews[i]);
        }
        choiceViews[0].setOnClickListener(v -> onChoiceLeftRetry(v));
        choiceViews[1].setOnClickListener(v -> onChoiceRightRetry(v));
    }

    /**
     * Estimates where the hand is on its current leg from elapsed time: distance covered = (now -
     * moveStartTime - baseDurationMs)·pixelsPerSecond/1000, placed along the line from animFrom to
     * animTo and clamped at animTo. For a 300 px leg, 260 ms elapsed and 900 px/s give 180 px,
     * three fifths of the way.
     */
    private void updateHandPosition() {
        int dist = distanceBetween(animFrom, animTo);
        if (dist > 0) {
            long currentTime = new Date().getTime();
            long animatedTime = currentTime - moveStartTime - baseDurationMs;
            animatedTime *= pixelsPerSecond;
            animatedTime /= 1000;
            if (animatedTime > dist) {
                handPos[0] = animTo[0];
                handPos[1] = animTo[1];
            } else {
                handPos[0] =
                        (int) (animFrom[0] + (animatedTime * (animTo[0] - animFrom[0])) / dist);
                handPos[1] =
                        (int) (animFrom[1] + (animatedTime * (animTo[1] - animFrom[1])) / dist);
            }
        }
    }

    /**
     * OK handler of the no-cards dialog, with the between-rounds ad interval.
     */
    private void onNoCardsOk(DialogInterface dialog, int which) {
        if (canShowAd(true) && interstitialAd != null)
            showInterstitial();
        else
            continueAfterAd();
    }

    /**
     * Shows the final dialog with an image and plays the win or lose sound. Challenge mode reports
     * the outcome, and survival compares level with the stored best and saves a new record. The OK
     * button leads, possibly through an interstitial, to finishing the activity.
     */
    private void showEndGameDialog(int playerWins) {
        // Cleared first so onStop will not save a finished game.
        gameInProgress = false;
        AlertDialog.Builder builder;
        ImageView image = new ImageView(this);
        String title;
        String message;
        SharedPreferences prefs;
        SharedPreferences.Editor edit;
        if (challengeMode) {
            if (playerWins == 0) {
                title = getResources().getString(R.string.titulo_ganar_reto);
                message = getResources().getString(R.string.mensaje_ganar_reto);
                image.setImageResource(R.drawable.fin_reto_gana);
                Bundle params = new Bundle();
                params.putBoolean("tipo_normal", true);
                params.putBoolean("es_reto", challengeMode);
                params.putInt("num_ronda", roundNumber);
                params.putBoolean("humano_gana", true);
                analytics.logEvent("fin_partida", params);
                if (soundEnabled) playSound(9);
            } else {
                title = getResources().getString(R.string.titulo_perder_reto);
                message = getResources().getString(R.string.mensaje_perder_reto);
                image.setImageResource(R.drawable.fin_reto_pierde);
                Bundle params = new Bundle();
                params.putBoolean("tipo_normal", true);
                params.putBoolean("es_reto", challengeMode);
                params.putInt("num_ronda", roundNumber);
                params.putBoolean("humano_gana", false);
                analytics.logEvent("fin_partida", params);
                if (soundEnabled) playSound(10);
            }
        } else {
            title = getResources().getString(R.string.titulo_fin_supervivencia);
            image.setImageResource(R.drawable.fin_supervivencia);
            prefs = getPreferences(Context.MODE_PRIVATE);
            // The best survival level is kept in activity preferences; a level of -1 never beats
            // the default 0.
            int levelMax = prefs.getInt("nivel_supervivencia_normal", 0);
            if (level > levelMax) {
                edit = prefs.edit();
                edit.putInt("nivel_supervivencia_normal", level);
                edit.apply();
                message =
                        getResources().getString(R.string.mensaje_supervivencia_nuevo_nivel) + level;
                if (soundEnabled) playSound(9);
            } else {
                message =
                        getResources().getString(R.string.mensaje_supervivencia_no_superado) + levelMax;
                if (soundEnabled) playSound(10);
            }
            Bundle params = new Bundle();
            params.putBoolean("tipo_normal", true);
            params.putBoolean("es_reto", challengeMode);
            params.putInt("nivel", level);
            analytics.logEvent("fin_partida", params);
        }
        dialogMode = 2;
        builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(false)
                .setView(image)
                .setMessage(message)
                .setPositiveButton(
                        R.string.ok,
                        (dialog, which) -> onAdDialogOk(dialog, which));
        dialog = builder.create();
        if (!isFinishing())
            dialog.show();
    }

    /**
     * Midpoint of the cover animation: plays the turn sound and calls setCartaTapada(false) on the
     * view.
     */
    private void coverCardAfterFlip(CardImageView view) {
        if (soundEnabled) {
            playSound(1);
        }
        view.setCartaTapada(false);
    }

    /**
     * Drop listener of one discard pile: a drop on it records the pile as the target, and every
     * drag end counts toward dropTargetCount. It returns true for every event so it keeps
     * receiving the drag.
     */
    final class DiscardDragListener implements View.OnDragListener {
        private final int slot;

        public DiscardDragListener(int slot) {
            this.slot = slot;
        }

        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENDED:
                    onDragEnded();
                    return true;
                case DragEvent.ACTION_DROP:
                    droppedOnDiscard = true;
                    dragTargetSlot = slot;
                    return true;
            }
            return true;
        }
    }

    /**
     * Drop listener of one index-0 column slot, registered only for the duration of one drag; a
     * drop makes that column the target of a move.
     */
    final class TableauDragListener implements View.OnDragListener {
        private final int slot;

        public TableauDragListener(int slot) {
            this.slot = slot;
        }

        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DROP:
                    droppedOnDiscard = false;
                    dragTargetSlot = slot;
                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                    onDragEnded();
                    return true;
            }
            return true;
        }
    }

    /**
     * Table-wide drag listener feeding dragPosition, the start point of the return slide in
     * onCardDropped.
     */
    final class BoardDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View view, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DROP:
                // Records the drop point as the card's top-left corner by taking half a card off
                // the event coordinates. This listener never calls onDragEnded, so dropTargetCount
                // does not count it.
                case DragEvent.ACTION_DRAG_EXITED:
                    dragPosition[0] = (int) event.getX() - cardWidth /2;
                    dragPosition[1] = (int) event.getY() - cardHeight / 2;
                    return true;
            }
            return true;
        }
    }

    /**
     * Sets up analytics, ad timing, the handler, the banner and the view lists, then defers game
     * start to the first layout pass, when the table has a size.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_rapido);
        analytics = FirebaseAnalytics.getInstance(this);
        SharedPreferences prefs = getSharedPreferences("init", MODE_PRIVATE);
        int sesiones = prefs.getInt("sesiones", 0);
        // More than 50 stored sessions shorten the between-rounds ad interval to 190000 ms.
        if (sesiones > 50) adIntervalMs = 190000L;
        noAds = getIntent().getBooleanExtra("ixrabex.rapido.sin_anuncios", false);
        // Created on the main thread, so every posted step runs on the UI thread.
        handler = new Handler();
        initViews();
        bannerBackground = findViewById(R.id.fondo_banner_rapido);
        bannerImage = findViewById(R.id.banner_rapido);
        bannerAdView = findViewById(R.id.adView);
        if (noAds) {
            // With ads off the banner and its placeholder are removed from the table.
            table.removeView(bannerAdView);
            table.removeView(bannerImage);
            table.removeView(bannerBackground);
        } else {
            // Until a banner loads, the placeholder image opens the games URL.
            bannerImage.setOnClickListener(view -> openGamesPage(view));
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAdView.loadAd(adRequest);
            bannerAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // A loaded banner replaces the placeholder, whose click is removed.
                    table.removeView(bannerImage);
                    table.removeView(bannerBackground);
                    bannerImage.setOnClickListener(null);
                }

                private void openBannerLink(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getResources().getString(
                            R.string.url_juegos_don_naipe)));
                    startActivity(intent);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    // The views are removed and added again to put them on top; adding a view that
                    // already has a parent throws.
                    table.removeView(bannerBackground);
                    table.removeView(bannerImage);
                    table.addView(bannerBackground);
                    table.addView(bannerImage);
                    bannerImage.setOnClickListener(view -> openBannerLink(view));
                }
            });
        }
        // Runs once: it removes itself at once, because layout callbacks repeat on every layout
        // pass.
        ViewTreeObserver.OnGlobalLayoutListener listen = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                table.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                layoutTable();
                SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                // The restore flag is consumed and cleared, so a later recreate starts fresh
                // unless onRestoreAccepted sets it again.
                restoring = prefs.getBoolean("recuperar", false);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("recuperar", false);
                edit.apply();
                // A pending saved game holds the start back; onStart's dialog settles it and
                // recreates the activity.
                if (!prefs.getBoolean("guardar", false))
                    startGame();
            }
        };
        table.getViewTreeObserver().addOnGlobalLayoutListener(listen);
    }

    /**
     * Releases the banner and sounds and marks a game still in progress as saved.
     */
    @Override
    public void onDestroy() {
        if (!noAds) bannerAdView.destroy();
        if (soundPool != null) soundPool.release();
        if (gameInProgress) {
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("guardar", true);
            edit.apply();
        }
        super.onDestroy();
    }

    /**
     * The back key is consumed and opens an exit confirmation; only the negative button, labelled
     * R.string.salir, exits.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isFinishing()) {
                CharSequence why = getResources().getText(R.string.really_quit);
                dialog =
                        new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.quit)
                                .setMessage(why)
                                .setNegativeButton(R.string.salir,
                                        (dialog, which) -> onExitConfirmed(dialog, which)
                                )
                                .setPositiveButton(R.string.cancelar, null)
                        .create();
                dialog.show();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!noAds)  bannerAdView.pause();
        // Adds this foreground span to the ad timer; onResume starts the next span.
        adElapsedMs += new Date().getTime() - resumeTime.getTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!noAds) {
            bannerAdView.resume();
            // An interstitial is requested on return when none is held.
            if (interstitialAd == null) loadInterstitialAd();
        }
        resumeTime = new Date();
    }

    /**
     * Keeps the screen on while visible and, when a saved game is flagged, covers the table and
     * asks whether to restore it. The positive button, labelled R.string.no, declines and the
     * negative, R.string.si, accepts.
     */
    @Override
    public void onStart() {
        super.onStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs.getBoolean("guardar", false)) {
            // Any open game dialog is dismissed so only the restore question remains.
            if (dialog != null) {
                dialog.dismiss();
            }
            findViewById(R.id.fondo_recuperar).setVisibility(View.VISIBLE);
            findViewById(R.id.fondo_recuperar).bringToFront();
            String title = getResources().getString(R.string.titulo_recuperar_partida);
            String message = getResources().getString(R.string.mensaje_recuperar_partida);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.no,
                            (dialog, which) -> onRestoreDeclined(prefs, dialog, which)
                    )
                    .setNegativeButton(R.string.si,
                            (dialog, which) -> onRestoreAccepted(prefs, dialog, which)
                    );
            dialog = builder.create();
            if (!isFinishing()) {
                dialog.show();
            }
        }
    }

    /**
     * Stops all pending game steps and, while a game is in progress, saves mode, round counter,
     * level and the serialized model; otherwise it clears the save flag.
     */
    @Override
    public void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Every queued turn, animation start and dialog follow-up is dropped, so play does not
        // continue while stopped.
        handler.removeCallbacksAndMessages(null);
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        if (gameInProgress) {
            edit.putBoolean("guardar", true);
            edit.putBoolean("reto", challengeMode);
            edit.putInt("num_ronda", roundNumber);
            edit.putInt("nivel_superado", level);
            // The model's bytes are stored as a String; startGame turns it back with getBytes().
            edit.putString("partida", new String(gameState.toBytes()));
        } else {
            edit.putBoolean("guardar", false);
        }
        edit.apply();
    }

}
