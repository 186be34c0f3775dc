/*
 * Runs a two-player card game between the human and a bot on a RelativeLayout table. Card views
 * are placed by margins from computeLayout, GameState2 applies the rules, and GameEngine supplies
 * the bot's moves as Pseudoevento objects. After the first layout, startGame builds the board and
 * loads sounds, and startNextRound deals or restores the cards before beginRound opens play. The
 * human drags cards through the drag listeners, while applyNextMove chains the bot's steps through
 * Handler posts and syncEngineState feeds the board to the engine. Rounds end in endRound or in a
 * tie handled by resolveTie and collectPiles; dialogs and interstitial ads come back through
 * continueAfterDialog, keyed by dialogAction, and onStop saves the game to preferences.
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
import android.content.res.Resources;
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
import tareas.CardCollectTask;

import motor.GameEngine;
import motor.Pseudoevento;

import cartas.Card;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import vistas.CardImageView;

import juego.GameSettings;
import juego.GameState2;

/**
 * Touch listeners start system drags on ACTION_DOWN without calling performClick, which is what
 * the suppressed lint check flags.
 */
@SuppressLint("ClickableViewAccessibility") 
public class RapidoClasicoActivity extends Activity
{
	/**
	 * Filled by computeLayout. Row 0 is the human and row 1 the bot. The bot's row is mirrored, so
	 * bot slot 0 sits at the right while human slot 0 sits at the left.
	 */
	private int[][] slotPosX; // posiciones de las bazas en el tapete [jugador][posición]
	private int[][] slotPosY;
	
	/**
	 * Index 0 is the human deck, left of centre and below the centre line; index 1 is the bot
	 * deck, right of centre and above it. These are base positions, and stacked cards are shifted
	 * from them.
	 */
	private int[] deckPosX; // posiciones de los mazos de reserva
	private int[] deckPosY;
	
	/**
	 * Both piles are centred vertically. Pile 0 lies just right of the human deck, and pile 1
	 * mirrors it from the right edge.
	 */
	private int[] pilePosX; // posiciones de las pilas de juego
	private int[] pilePosY;
	
	/**
	 * A card at stack index k is drawn k*offset/40 px up and left of the base, so a 40-card stack
	 * is shifted by a third of a card. With an offset of 40 and index 20, the shift is 20 px.
	 */
	private int stackOffsetX; // desplazamiento para crear pilas de cartas
	private int stackOffsetY;

	private RelativeLayout table;
	/**
	 * Outlines of each player's slots; the human's empty ones become SlotDropListener targets
	 * during a drag.
	 */
	private ImageView[][] slotHoles; // [jugador][baza 0..3]
	/**
	 * Drop targets for plays, given a PileDropListener each in setDropListeners.
	 */
	private ImageView[] playPileHoles; // huecos de las pilas de juego
	/**
	 * Created by showPileChoices during a tie and removed once either player claims a pile.
	 */
	private ImageView[] pileHoles; // huecos para elegir pila en el desempate
	/**
	 * The last element is the top card, which is the one that gets moved, flipped or given
	 * listeners. A view passes between these lists and tableCards as it moves on screen.
	 */
	private List<CardImageView>[] tablePiles, drawPiles; // [pila]
	/**
	 * Null marks an empty slot. Kept in step with gameState by tryPlayCard, onCardDropped, the
	 * bot's draw in applyNextMove and resolveTie.
	 */
	private CardImageView[][] tableCards; // cartas en las bazas [jugador][posición]
	/**
	 * knockButton sits over the human deck and asks for the top cards to be turned; handIcon is
	 * the bot's hand, moved along the path held in handIconFrom and handIconTo.
	 */
	private ImageView knockButton, handIcon, bannerImage, bannerBackground;
	
	private CardImageView draggedCard, lastPlayedCard; // carta arrastrada por el humano y última carta movida por el bot
	private AdView adView;
	/**
	 * Holds the queue of bot moves: applyNextMove takes from it and syncEngineState feeds it the
	 * board.
	 */
	private GameEngine engine;
	private GameState2 gameState; // estado de la partida, también usado para salvarla
	private FirebaseAnalytics analytics;
	/**
	 * Every delayed step of the game is posted here, so onStop can cancel them all at once with
	 * removeCallbacksAndMessages(null).
	 */
	private Handler handler;
	private AlertDialog dialog;
	/**
	 * Null until a load succeeds, and null again after the ad is dismissed or fails to show.
	 */
	private InterstitialAd interstitialAd;
	
	/**
	 * roundLocked blocks human input after a round ends or a tie is declared. collectingPiles lets
	 * only the first claim of a pile take effect. restoringGame holds until the first beginRound.
	 * knockPending records a press of knockButton, humanTurnPending means the bot is waiting for
	 * the human, and firstTie picks the first-tie message once.
	 */
	private boolean roundLocked, gameInProgress, collectingPiles, restoringGame, knockPending, humanTurnPending, firstTie;
	private boolean soundEnabled;
	private int cardWidth, cardHeight; // dimensiones de las cartas
	/**
	 * Top-left point where the card was dropped or left the table, used as the start of the return
	 * animation.
	 */
	private int[] dragPosition; // posición donde se soltó la carta arrastrada
	/**
	 * handIconPos is where the hand is taken to be now, updated by interpolation in
	 * updateHandPosition; centerPos is its rest point.
	 */
	private int[] handIconFrom, handIconTo, handIconPos, centerPos; // posiciones "X e Y" de la mano del bot
	/**
	 * dropCount counts ACTION_DRAG_ENDED calls against dropTarget, the number of counting
	 * listeners. pendingSlot holds the slot or pile of the last drop, or -1 when there was none.
	 * boardLimit scales the return time of a rejected drag.
	 */
	private int dropCount, dropTarget, pendingSlot, boardLimit; // auxiliares para mover cartas por el tapete
	/**
	 * Set by configureSpeed. pixelsPerSecond is the hand's speed, msPerUnit is a fixed time added
	 * to each hand move, and cardMoveDelay is three times msPerUnit.
	 */
	private int msPerUnit, cardMoveDelay, pixelsPerSecond; // velocidades calculadas según el nivel
	/**
	 * dialogAction selects what continueAfterDialog does: 0 resets for the next survival level, 1
	 * resolves a tie and 2 finishes the activity.
	 */
	private int roundNumber, passedLevel, dialogAction; // datos de partida
	private String titleBase;
	/**
	 * Set to 190000 in onCreate when the stored session count exceeds 50, and raised by 5000 each
	 * time an interstitial is shown.
	 */
	private long adIntervalMs = 210000L; // milisegundos mínimos entre anuncios
	/**
	 * Foreground time from earlier resumes since the last ad. onPause adds each session to it, and
	 * a shown ad resets it to zero.
	 */
	private long pausedMs = 0;
	/**
	 * lastResumeTime is set in onResume and when an ad is shown; adLoadedTime dates the held
	 * interstitial for the 30-minute refresh in loadInterstitial.
	 */
	private Date lastResumeTime, adLoadedTime;
	private boolean noAds = false, challengeMode;
	private SoundPool soundPool;
	/**
	 * Sample ids in the order passed to loadSound, so playSound(i) plays the i-th resource of that
	 * list.
	 */
	private int[] soundIds;
	/**
	 * Kept as fields so that removeCallbacks can cancel exactly these posts in endRound and
	 * updateTurnAnimation.
	 */
	private Runnable drawRunnable, endTurnRunnable, refreshRunnable;
	private long moveStartTime; // comienzo del movimiento actual del bot
	private boolean droppedOnPile; // true si la carta se soltó sobre una pila de juego
	
	// Calcula la posición en el tapete de pilas, mazos, bazas y de la mano del bot
	private void computeLayout()
	{
		// gap spreads four cards over the width with five equal gaps. With width 1000 and
		// cardWidth 150, gap is 80, and the human slots start at x 80, 310, 540 and 770, which
		// leaves 80 px after the last one.
		int width = table.getWidth(), height = table.getHeight(), gap = (width-4*cardWidth)/5;
		int limit = (int)getResources().getDimension(R.dimen.padding_tapete);
		
		// Pile 0's left edge is 4*gap/3 to the right of a card-wide band after the padding; pile
		// 1's right edge is the same distance in from the mirrored band.
		pilePosX = new int[]{ cardWidth+limit+4*gap/3, width-2*cardWidth-limit-4*gap/3 };
		pilePosY = new int[]{ height/2-cardHeight/2, height/2-cardHeight/2 };
		
		deckPosX = new int[]{ limit+gap/2, width-cardWidth-limit-gap/2 };
		// deckPosY[0] simplifies to height/2+limit, so the human deck's top edge is just below the
		// centre. deckPosY[1] is height/2-cardHeight-limit, so the bot deck's bottom edge is limit
		// above the centre.
		deckPosY = new int[]{ height/2-cardHeight/2+cardHeight/2+limit, height/2-cardHeight/2-cardHeight/2-limit };

		slotPosX = new int[2][4];
		slotPosY = new int[2][4];
				
		for(int i=0;i<4;i++)
		{
			// Bot slot i uses the human formula with 3-i, which mirrors the row from left to
			// right.
			slotPosX[0][i] = gap*(i+1) + cardWidth*i;
			slotPosX[1][i] = gap*(4-i) + cardWidth*(3-i);
			// The human row is raised from the bottom by a resource count of fifths of a card
			// height, with a different count when the ad banner is present.
			slotPosY[0][i] = (noAds) ?
					height - getResources().getInteger(R.integer.offset_y_sin_anuncios)*cardHeight/5 :
					height - getResources().getInteger(R.integer.offset_y_con_anuncios)*cardHeight/5;
			// The bot row is fixed at three fifths of a card height from the top.
			slotPosY[1][i] = cardHeight*3/5;
		}
		
		handIconFrom = new int[2];
		handIconTo = new int[2];
		handIconPos = new int[2];
		// Centred horizontally, and raised above the middle by two thirds of a card plus one card
		// height.
		centerPos = new int[]{ width/2 - cardWidth/2, height/2 - 2*cardHeight/3 - cardHeight };

		// From, to and current position all start at centerPos. The hand therefore has a
		// zero-length path, and updateHandPosition leaves it in place.
		handIconPos[0] = centerPos[0];
		handIconPos[1] = centerPos[1];
		handIconFrom[0] = handIconPos[0];
		handIconFrom[1] = handIconPos[1];
		handIconTo[0] = handIconPos[0];
		handIconTo[1] = handIconPos[1];
	}
	
	private void initSizes()
	{
		// Card size is a dp resource times the display density; 60 dp at density 2.0 gives 120 px.
		cardHeight = (int) (getResources().getInteger(R.integer.alto_carta_dp)*getResources().getDisplayMetrics().density);
		cardWidth = (int) (getResources().getInteger(R.integer.ancho_carta_dp)*getResources().getDisplayMetrics().density);
		stackOffsetX = cardWidth/3;
		stackOffsetY = cardHeight/3;
		// Only sizes and empty containers are set here; positions wait for computeLayout, which
		// runs after the first layout pass.
		table = findViewById(R.id.mesa);
		// Raw arrays of lists, since Java cannot create generic arrays. Index 0 is the human and 1
		// the bot.
		tablePiles = new List[2];
		drawPiles = new List[2];
		for(int i=0;i<2;i++)
		{
			tablePiles[i] = new ArrayList<>();
			drawPiles[i] = new ArrayList<>();
		}
		
		tableCards = new CardImageView[2][4];
	}
	
	// Reparte las cartas de los mazos a las bazas de cada jugador
	private void dealInitialCards()
	{
		// gameState must deal first, because each flip below reads the dealt face through
		// getSlotCard.
		gameState.dealCards();
		
		// Slot-major order: slot i of both players is dealt together, starting i*200 ms in, so the
		// four pairs fan out over 600 ms.
		for(int i=0;i<4;i++)
			for(int p=0;p<2;p++)
				if(!drawPiles[p].isEmpty())
				{
					CardImageView card = drawPiles[p].get(drawPiles[p].size()-1);
					// The start point is the deck's current top, read before the card leaves
					// drawPiles.
					int[] from = new int[]{ deckPosX[p]-stackOffsetX*(drawPiles[p].size()-1)/40, 
							deckPosY[p]-stackOffsetY*(drawPiles[p].size()-1)/40};
					drawPiles[p].remove(card);
					tableCards[p][i] = card; // la asocia con la baza que va a ocupar
					int[] to = new int[]{slotPosX[p][i], slotPosY[p][i]};

					if(soundEnabled)
						handler.postDelayed(this::playDealSound, i*200);

					// Each card slides for 1000 ms and is flipped 200 ms after it starts moving;
					// slot 2 starts at 400 ms and flips at 600 ms, while it is still travelling.
					animateView(card, from, to, 1000, i*200);
					flipCardAt(p, i, gameState.getSlotCard(p, i), (i+1)*200);
				}	
	}
	
	// Inicia la partida: configura el motor de juego y el estado, nuevo o recuperado
	private void startGame()
	{
		// Needs the positions from computeLayout, so it runs only from the layout callback or
		// later.
		createBoardViews();
		
		knockButton.setOnClickListener(this::onPassClick);
		
		Resources resources = getResources();
		// An instance is built with this context before any of the GameSettings.getInstance calls
		// below.
		new GameSettings(this);
		int currentLevel;
		
		try
		{
			// The bot class is chosen by name from the settings. The caught exceptions are those
			// of reflective instantiation, and each handler only prints its trace.
			engine = new GameEngine(GameSettings.getInstance().getBotClassName());
		} 
		catch (InstantiationException e)
		{
			e.printStackTrace();
		} 
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} 
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		
		drawRunnable = this::onDrawTimerFired;
		endTurnRunnable = this::onCardPlayTimerFired;
		refreshRunnable = this::refreshTurn;
		
		soundEnabled = GameSettings.getInstance().isSoundEnabled(); 
		
		if(restoringGame)
		{
			// Reads the keys written by onStop: the serialized state, the mode, the last passed
			// level and the round number.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			String savedState = preferences.getString("partida", "");
			gameState = new GameState2(savedState.getBytes());
			challengeMode = preferences.getBoolean("reto", true);
			passedLevel = preferences.getInt("nivel_superado", -1);
			currentLevel = GameSettings.getInstance().getSpeed();
			// Outside the challenge, the level is one less than the saved round, because
			// startNextRound raises roundNumber after setting the speed. A saved round of 5 gives
			// level 4, and round 5 shows again on screen.
			if(!challengeMode)
				currentLevel = preferences.getInt("num_ronda", 1)-1;
		}
		else
		{
			// Builds the 40 face-down views, 20 per deck, before the new GameState2 exists; the
			// views carry no Card until they are flipped.
			dealStartingHands(20);
			gameState = new GameState2();
			
			challengeMode = GameSettings.getInstance().isChallengeMode();
			passedLevel = -1;
			// Survival mode starts at twice the speed setting, so setting 1 starts at level 2.
			currentLevel = (challengeMode) ? GameSettings.getInstance().getSpeed() : GameSettings.getInstance().getSpeed()*2; 
		}
		
		configureSpeed(currentLevel, challengeMode);

		if(!restoringGame)
		{
			Bundle bundle = new Bundle();
			bundle.putBoolean("tipo_normal", false);
			bundle.putBoolean("es_reto", challengeMode);
			bundle.putInt("nivel", currentLevel);
			analytics.logEvent("nueva_partida", bundle);
		}
		
		firstTie = true;
		
		if(challengeMode)
		{
			String levelName = resources.getStringArray(R.array.niveles_rapidez)[GameSettings.getInstance().getSpeed()];
			titleBase = resources.getString(R.string.nombre_reto_clasico) + " " +  levelName + "  -  " + 
					resources.getString(R.string.nombre_ronda) + " #";
			
			// The saved round minus one, because startNextRound raises roundNumber before showing
			// it; a new challenge starts at 0 and shows round 1.
			if(restoringGame)
				roundNumber = getPreferences(Context.MODE_PRIVATE).getInt("num_ronda", 1)-1;
			else
				roundNumber = 0;
		}
		else
		{
			// Outside the challenge, roundNumber doubles as the level shown in the title.
			roundNumber = currentLevel;
			titleBase = resources.getString(R.string.nombre_super_clasico) + "  -  " + 
					resources.getString(R.string.nombre_nivel) + " #";
		}
		
		moveStartTime = engine.getMoveStartTime();
		// The hand is placed at handIconPos, which computeLayout set to centerPos.
		handIcon = new ImageView(this);
		handIcon.setImageResource(R.drawable.mano_abierta);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.setMargins(handIconPos[0], handIconPos[1], 0, 0);
		handIcon.setLayoutParams(params);
		
		table.addView(handIcon);
		
		// With sound on, startNextRound runs from onSoundLoaded once every sample has loaded, so
		// the first round waits for the samples.
		if(soundEnabled)
			initSoundPool();
		else
			startNextRound();
	}

    // Notifica que ningún jugador puede jugar y hay que desempatar
    private void showNoCardsDialog()
    {
        // Reached from revealTopCards when neither deck has a card to turn.
        Resources resources = getResources();
        int currentLevel;

        Bundle bundle = new Bundle();
        bundle.putBoolean("tipo_normal", false);
        bundle.putBoolean("es_reto", challengeMode);
        // The event carries the round number in the challenge and the last passed level otherwise.
        currentLevel = (challengeMode) ? roundNumber : passedLevel;
        String param = (challengeMode) ? "num_ronda" : "nivel";
        bundle.putInt(param, currentLevel);
        analytics.logEvent("sin_cartas", bundle);

        // Human cards lose their listeners, so nothing can be dragged while the dialog is up.
        roundLocked = true;
        for(int i=0;i<4;i++)
            if(tableCards[0][i] != null)
            {
                tableCards[0][i].setOnTouchListener(null);
                tableCards[0][i].setOnClickListener(null);
            }

        String message = (firstTie) ?
                resources.getString(R.string.mensaje_desempate_primero) :
                resources.getString(R.string.mensaje_desempate);

        firstTie = false;
        // Makes continueAfterDialog call resolveTie once the OK button or the ad closes.
        dialogAction = 1;
        dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.titulo_sin_cartas))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, this::onNoCardsOk)
                .create();

        // Showing a dialog on a finishing activity can throw, so the dialog is skipped then.
        if(!isFinishing())
            dialog.show();
    }

	/**
	 * Acciones a realizar cuando el usuario pulsa OK
	 */
    private void onNoCardsOk(DialogInterface dialog, int which)
    {
        // The long interval applies here. When the ad shows, its dismiss callback calls
        // continueAfterDialog in place of this branch.
        if(shouldShowAd(true) && interstitialAd != null)
            showInterstitialAd();
        else
            continueAfterDialog();
    }

    /**
     * Decide si debe mostrarse un anuncio
     *
     * @param intenso true para usar el intervalo largo entre anuncios
     * @return verdadero si ha pasado el tiempo mínimo desde el último anuncio
     */
	private boolean shouldShowAd(boolean intenso)
	{
		// The short interval is 50 s.
		long timeBetweenAds = (intenso) ? adIntervalMs : 2 * 25 * 1000L;
		// Foreground time since the last ad is pausedMs plus the time since the last resume. For
		// example, 120 s before a pause and 100 s since resuming gives 220 s, which passes the 210
		// s default. With noAds the result is false.
		return noAds ? false : pausedMs+new Date().getTime()-lastResumeTime.getTime() > timeBetweenAds;
	}

    /**
     * El jugador confirma que quiere salir.
     */
    private void onQuitConfirmed(DialogInterface di, int which)
    {
        analytics.logEvent("abandonar_partida", null);
        // Cancels every pending bot step, and clearing gameInProgress makes onStop record no saved
        // game.
        handler.removeCallbacksAndMessages(null);
        gameInProgress = false;
        dialogAction = 2;

        // There is no interval check: any loaded ad is shown, and with dialogAction 2 its
        // dismissal finishes the activity.
        if(!noAds && interstitialAd != null)
            showInterstitialAd();
        else
            finish();
    }

    /**
     * Muestra el anuncio intersticial.
     */
    private void showInterstitialAd()
    {
        // Repeats the callers' checks, so without a loaded ad nothing happens.
        if(!noAds)
            if(interstitialAd != null)
                interstitialAd.show(RapidoClasicoActivity.this);
    }

	// El humano elige recoger la primera pila
	private void chooseFirstPile(View v)
	{
		// Removing both holes prevents a second choice. collectPiles(0, 0) gives pile 0 to the
		// human and pile 1 to the bot, and the collectingPiles flag makes the bot's later claim do
		// nothing but play a sound.
		table.removeView(pileHoles[0]);
		table.removeView(pileHoles[1]);
		collectPiles(0, 0);
	}
	
	// El humano elige recoger la segunda pila
	private void chooseSecondPile(View v)
	{
		// Same as chooseFirstPile with the piles swapped.
		table.removeView(pileHoles[0]);
		table.removeView(pileHoles[1]);
		collectPiles(0, 1);
	}

	/**
	 * Empieza la siguiente ronda.
	 */
	private void startNextRound()
	{
		// fuera del reto las velocidades dependen del nivel alcanzado
		if(!challengeMode)
			configureSpeed(roundNumber, challengeMode);
		
		// Refreshes the interstitial when none is loaded or the loaded one is more than 30 minutes
		// old.
		loadInterstitial();
		// Raised after configureSpeed, so the round shown as 3 plays at level 2.
		roundNumber++;
		
		String title = titleBase + roundNumber;
		TextView markerView = findViewById(R.id.marcador);
		markerView.setText(title);
		
		int waitTime;
		// A restored game places its saved cards at once and waits 1 s; a new round deals and
		// waits 2 s for the deal animation.
		if(restoringGame)
		{
			restoreBoard();
			waitTime = 1000;
		}
		else
		{
			dealInitialCards();
			waitTime = 2000;
		}

		handler.postDelayed(this::beginRound, waitTime);
	}

    private void playDealSound()
    {
        // Index 3 is echar_carta in the loadSound list. Kept as a method so it can be posted with
        // a delay.
        playSound(3);
    }

    // Calcula la posición actual de la mano del bot en su trayecto
    private void updateHandPosition()
    {
        // Interpolates along the straight path of the last hand move, using the same timing as
        // applyNextMove.
        int hipotenuse = distanceBetween(handIconFrom, handIconTo);

        // A zero-length path leaves handIconPos unchanged and avoids a division by zero.
        if(hipotenuse > 0)
        {
            // scaledTime is the distance travelled in pixels: elapsed time minus the msPerUnit
            // lead, times the speed. At 600 px/s with msPerUnit 50 and 550 ms elapsed it is 300
            // px, halfway along a 600 px path.
            long scaledTime = (new Date().getTime()-moveStartTime-msPerUnit)*pixelsPerSecond/1000L;
			
			// Past the end of the path, the hand is clamped to the target.
			if(scaledTime > hipotenuse)
			{
				handIconPos[0] = handIconTo[0];
				handIconPos[1] = handIconTo[1];
			}
			else
			{
				handIconPos[0] = (int) (handIconFrom[0] + (handIconTo[0]-handIconFrom[0])*scaledTime/hipotenuse);
				handIconPos[1] = (int) (handIconFrom[1] + (handIconTo[1]-handIconFrom[1])*scaledTime/hipotenuse);
			}
		}
	}
	
	// Devuelve verdadero si la carta se ha podido jugar en la pila
	private synchronized boolean tryPlayCard(CardImageView card, int player, int slot, int pile)
	{
		// Once gameState reports a winner, every further play is refused, including a bot drop
		// that arrives late.
		if(gameState.getWinner() != -1) // ya no se puede jugar más
			return false;
		
		// GameState2 decides whether the play is legal; views change only when it accepts the
		// play.
		if(gameState.playCard(player, slot, pile))
		{
			tableCards[player][slot] = null;
			tablePiles[pile].add(card);
			card.bringToFront();
			// When the bot is carrying a card (move type 2 or 3), that card is raised above the
			// one just played, and the hand is raised above both.
			if(engine.getCurrentMove().getTipo() == 2 || engine.getCurrentMove().getTipo() == 3)
				lastPlayedCard.bringToFront();
			handIcon.bringToFront();
			
			// A successful play can end the round, which is handled before returning true.
			int resultPlayer = gameState.getWinner();
            if(resultPlayer != -1)
                endRound(resultPlayer);
			
			return true;
		}
		return false;
	}

	/**
	 * Termina la ronda actual.
	 *
	 * @param winner jugador que ha ganado la ronda
	 */
	private void endRound(int winner)
	{
		// Locks the round and strips the human cards' listeners, as in showNoCardsDialog.
		roundLocked = true;
		for(int i=0;i<4;i++)
		{
			if(tableCards[0][i] != null)
			{
				tableCards[0][i].setOnTouchListener(null);
				tableCards[0][i].setOnClickListener(null);
			}
		}
		
		if(soundEnabled)
			playSound(8);
		
		// Hides the request button and cancels the bot's pending steps, so no move starts after
		// the round ends.
		knockButton.setVisibility(View.GONE);
		handler.removeCallbacks(drawRunnable);
		handler.removeCallbacks(endTurnRunnable);
		handler.removeCallbacks(refreshRunnable);
        // Freezes the hand at its interpolated point so the final move starts from there.
        updateHandPosition();
		List<Pseudoevento> finalMoves = new ArrayList<>();
		// A single type 1 move. Because roundLocked is set, applyNextMove sends the hand back to
		// centerPos.
		finalMoves.add(new Pseudoevento(1));

		if(winner == 1)
		{
            Bundle bundle = new Bundle();
            bundle.putBoolean("tipo_normal", false);
            bundle.putBoolean("es_reto", challengeMode);
            if(challengeMode)
                bundle.putInt("num_ronda", roundNumber);
            else
                bundle.putInt("nivel", passedLevel);
            bundle.putBoolean("humano_gana", false);
            analytics.logEvent("fin_ronda", bundle);
		}
		else
        {
            Bundle bundle = new Bundle();
            bundle.putBoolean("tipo_normal", false);
            bundle.putBoolean("es_reto", challengeMode);
            if(challengeMode)
                bundle.putInt("num_ronda", roundNumber);
            else
                bundle.putInt("nivel", passedLevel);
            bundle.putBoolean("humano_gana", true);
            analytics.logEvent("fin_ronda", bundle);

            // The human has won while the bot may be in the middle of a move. For a type 4 step,
            // the move being completed is the engine's decided move.
            Pseudoevento lastMove = engine.getCurrentMove();
            if(lastMove.getTipo() == 4)
                lastMove = engine.getDecidedMove();

            int type = lastMove.getTipo();
            if(type == 2 || type == 3 || type == 5)
            {
                // devuelve a su baza la carta que llevaba el bot
                lastPlayedCard.clearAnimation();
                // The carried card snaps back from the hand to its bot slot. A card taken from the
                // deck has origin -1, so the destination slot is used for it instead.
                int column = lastMove.getOrigen();
                if(column == -1)
                    column = lastMove.getDestino();
                int[] to = new int[]{slotPosX[1][column], slotPosY[1][column]};
                animateView(lastPlayedCard, handIconPos, to, 400, 0);
            }
            if(type == 1 || type == 2 || type == 3 || type == 5)
            {
                // Clearing the animation and setting the margins again stops the hand where it is
                // now.
                handIcon.clearAnimation();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.setMargins(handIconPos[0], handIconPos[1], 0, 0);
                handIcon.setLayoutParams(params);
            }
        }
		
		// Replaces the engine's queue, and applyNextMove(false) starts the return from
		// handIconPos.
		engine.setMoves(finalMoves);
		applyNextMove(false);
		
		// A survival win passes the level: roundNumber 3 sets passedLevel to 3 and the message
		// names level 4. dialogAction 0 then makes continueAfterDialog reset the table for that
		// level. Challenge rounds, won or lost, and survival losses end the game in showEndDialog.
		if(!challengeMode && winner != 1)
		{
			Resources resources = getResources();
			String subtitle = resources.getString(R.string.titulo_ganar_supervivencia);
			String message = resources.getString(R.string.mensaje_ganar_supervivencia) + (roundNumber+1);
			passedLevel = roundNumber;
			dialogAction = 0;
			dialog = new AlertDialog.Builder(this)
	    			.setTitle(subtitle)
	    			.setMessage(message)
	    			.setCancelable(false)
	    			.setPositiveButton(R.string.ok, this::onWinSurvivalOk)
	    			.create();
	    	if(!isFinishing())
	            dialog.show();
		}
		else
			showEndDialog(winner);
	}

    /**
     * Acciones a realizar cuando el usuario pulsa OK tras superar un nivel.
     */
    private void onWinSurvivalOk(DialogInterface di, int which)
    {
        // Uses the long ad interval, like the tie dialog.
        if(shouldShowAd(true) && interstitialAd != null)
            showInterstitialAd();
        else
            continueAfterDialog();
    }

	// Notificación del final de la partida
	private void showEndDialog(int winner)
	{
		Resources resources = getResources();
		String title, message;
		ImageView resultImage = new ImageView(this);
		
		// After gameInProgress is cleared, onStop and onDestroy store no saved game.
		gameInProgress = false;
		if(challengeMode)
		{
			if(winner == 0)
			{
				title = resources.getString(R.string.titulo_ganar_reto);
				message = resources.getString(R.string.mensaje_ganar_reto);
				resultImage.setImageResource(R.drawable.fin_reto_gana);

				Bundle bundle = new Bundle();
				bundle.putBoolean("tipo_normal", false);
				bundle.putBoolean("es_reto", challengeMode);
				bundle.putInt("num_ronda", roundNumber);
				bundle.putBoolean("humano_gana", true);
				analytics.logEvent("fin_partida", bundle);

				if(soundEnabled)
					playSound(9);
			}
			else
			{
				title = resources.getString(R.string.titulo_perder_reto);
				message = resources.getString(R.string.mensaje_perder_reto);
				resultImage.setImageResource(R.drawable.fin_reto_pierde);

				Bundle bundle = new Bundle();
				bundle.putBoolean("tipo_normal", false);
				bundle.putBoolean("es_reto", challengeMode);
				bundle.putInt("num_ronda", roundNumber);
				bundle.putBoolean("humano_gana", false);
				analytics.logEvent("fin_partida", bundle);

				if(soundEnabled)
					playSound(10);
			}
		}
		else
		{
			title = resources.getString(R.string.titulo_fin_supervivencia);
			resultImage.setImageResource(R.drawable.fin_supervivencia);
			
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			// The survival record is kept under its own key and is replaced only when passedLevel
			// beats it. Sound 9 marks a new record, and sound 10 plays otherwise.
			int survivalLevel = preferences.getInt("nivel_supervivencia_clasico", 0);
			
			if(passedLevel > survivalLevel)
			{
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("nivel_supervivencia_clasico", passedLevel);
				editor.apply();

				message = resources.getString(R.string.mensaje_supervivencia_nuevo_nivel) + passedLevel;
				if(soundEnabled)
					playSound(9);
			}
			else
			{
				message = resources.getString(R.string.mensaje_supervivencia_no_superado) + survivalLevel;
				if(soundEnabled)
					playSound(10);
			}

			Bundle bundle = new Bundle();
			bundle.putBoolean("tipo_normal", false);
			bundle.putBoolean("es_reto", challengeMode);
			bundle.putInt("nivel", passedLevel);
			analytics.logEvent("fin_partida", bundle);
		}
					
		// In both modes the activity finishes after OK or after the ad.
		dialogAction = 2;
		dialog = new AlertDialog.Builder(this)
			.setTitle(title)
			.setCancelable(false)
			.setView(resultImage)
			.setMessage(message)
			.setPositiveButton(R.string.ok, this::onEndDialogOk)
			.create();
        if(!isFinishing())
            dialog.show();
    }

	/**
	 * Acciones a realizar cuando el usuario pulsa OK al final de la partida
	 */
	private void onEndDialogOk(DialogInterface dialog, int which)
	{
		// Uses the short 50 s interval.
		if(shouldShowAd(false) && interstitialAd != null)
			showInterstitialAd();
		else
			continueAfterDialog();
	}

    /**
     * Decide qué jugador recoge cada pila tras el desempate: el bot se lleva la pila menor.
     */
    private void collectPilesFor(int firstPileSize, int secondPileSize)
    {
        // Equal sizes go to pile 1, which matches the pile the hand heads for in resolveTie. If
        // the human has already chosen, collectPiles only plays a sound.
        if(firstPileSize < secondPileSize)
            collectPiles(1, 0);
        else
            collectPiles(1, 1);
    }

    /**
     * Continúa tras cerrar un diálogo o un anuncio, según la acción pendiente.
     */
    private void continueAfterDialog()
    {
        // Called directly from the OK handlers, or from the interstitial's dismiss and
        // show-failure callbacks.
        switch(dialogAction)
        {
            case 0:
                resetGame();
                break;
            case 1:
                // Outside the challenge, the level is lowered so that the increment in
                // startNextRound repeats it. Level 4 goes to 3, configureSpeed(3) gives the same
                // speed as before, and 4 is shown again. In the challenge, a tie moves on to the
                // next round number.
                if(!challengeMode)
                    roundNumber--;
                resolveTie();
                break;
            case 2:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * El usuario pulsa el botón de pedir cartas.
	 */
	private void onPassClick(View view)
	{
        // If the bot is not yet waiting, the flag is kept, and applyNextMove reveals the cards
        // when it reaches its waiting step.
        knockPending = true;

        if(humanTurnPending && !roundLocked)
            revealTopCards();
	}

    private void onDrawTimerFired()
    {
        // Skipped once the round is locked, so a late timer does not feed a finished board to the
        // engine.
        if(!roundLocked)
            syncEngineState(true);
    }

    private void onCardPlayTimerFired()
    {
        // Runs the next step of the bot's chain; each step posts this runnable again unless its
        // type is 0.
        applyNextMove(true);
    }

    private void refreshTurn()
    {
        // The hand position has just been computed by updateTurnAnimation, so no timing check is
        // made; compoundMove false starts the next move from that position.
        syncEngineState(false);
        applyNextMove(false);
    }

    /**
     * Prepara el arrastre de una carta del humano.
	 */
    private void startCardDrag(View view)
	{
        draggedCard = (CardImageView) view;
        dropTarget = 2; // cuenta los receptores de arrastre: las dos pilas más las bazas libres
        for(int i=0;i<4;i++)
		{
            // Empty slots become drop targets, and every other human card loses its touch
            // listener, so only one card is dragged at a time. Two empty slots give a dropTarget
            // of 4.
            if(tableCards[0][i] == null)
			{
                ++dropTarget;
                slotHoles[0][i].setOnDragListener(new SlotDropListener(i));
            }
            else if(tableCards[0][i] != view)
                tableCards[0][i].setOnTouchListener(null);
        }
        // The deck's top card is locked too, unless it is the one being dragged.
        if(!drawPiles[0].isEmpty() && view != drawPiles[0].get(drawPiles[0].size()-1))
            drawPiles[0].get(drawPiles[0].size()-1).setOnTouchListener(null);
        // Per-drag state is reset; pendingSlot stays -1 unless a drop listener records a target.
        dropCount = 0;
        droppedOnPile = false;
        pendingSlot = -1;
        dragPosition = new int[2];
	}

    /**
     * La carta arrastrada desde el mazo o una baza llega a una baza libre.
     */
    private void onCardDropped()
    {
        // Runs as a post from finishCardDrag after a drop on a free slot.
        draggedCard.setVisibility(View.VISIBLE);
        // A card moved from another slot is moved in gameState as well.
        for(int i=0;i<4;i++)
            if(tableCards[0][i] == draggedCard)
            {
                tableCards[0][i] = null;
                gameState.moveSlotCard(0, i, pendingSlot);
                break;
			}
        tableCards[0][pendingSlot] = draggedCard;
        // A view with no Card is a face-down deck card. It leaves drawPiles, gameState draws its
        // face into the slot, and the card is flipped.
        if(tableCards[0][pendingSlot].getCarta() == null)
        {
            drawPiles[0].remove(drawPiles[0].size()-1);
            Card card = gameState.drawCard(0, pendingSlot);
            flipCardAt(0, pendingSlot, card, 0);
        }
    }

    /**
     * Recibe la carta soltada sobre una baza.
     */
    final class SlotDropListener implements View.OnDragListener
    {
        /**
         * The human slot this listener watches.
         */
        private final int slotIndex;

        public SlotDropListener(int index)
        {
            slotIndex = index;
        }

        @Override
        public boolean onDrag(View view, DragEvent event)
        {
            switch(event.getAction())
            {
                // The drop only records the target. The move is applied once every counting
                // listener has seen the drag end.
                case DragEvent.ACTION_DROP:
                    droppedOnPile = false;
                    pendingSlot = slotIndex;
                    break;
                // Counts toward dropTarget in onDragCounted.
                case DragEvent.ACTION_DRAG_ENDED:
                    onDragCounted();
                    break;
                default:
                    break;
            }
            return true;
        }
    }
	
	// Permite arrastrar las cartas de las bazas y, si queda hueco, la del mazo
	private void enableDragging()
	{
		// Called after every drag and at round start, and it clears any pending request.
		knockPending = false;
		
		int cardCount = 0;
		
		for(int i=0;i<4;i++)
			if(tableCards[0][i] != null)
			{
				cardCount++;
				tableCards[0][i].setOnTouchListener(this::onHandTouch);
			}
		
		// While a slot is free and the deck has cards, the top card can be dragged and the request
		// button is hidden; otherwise the button appears.
		if(cardCount < 4 && !drawPiles[0].isEmpty())
		{
			setKnockVisible(false);
			drawPiles[0].get(drawPiles[0].size()-1).setOnTouchListener(this::onTopCardTouch);
		}
		else // muestra el botón de pedir cartas
			setKnockVisible(true);
	}

    private boolean onHandTouch(View view, MotionEvent event)
    {
        // Starts a system drag with the view as local state. The view is hidden so that only the
        // drag shadow moves.
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            startCardDrag(view);
            view.startDrag(null, new View.DragShadowBuilder(view), view, 0);
            view.clearAnimation();
            view.setVisibility(View.INVISIBLE);

            return true;
        }
        else if(event.getAction() == MotionEvent.ACTION_UP)
        {
            // A release without a drag restores the card and, if the round is still open, the
            // listeners.
            view.clearAnimation();
            view.setVisibility(View.VISIBLE);
            if(!roundLocked)
                enableDragging();
            return true;
        }
        else
            return false;
    }

    private boolean onTopCardTouch(View view, MotionEvent event)
    {
        // Same handling as onHandTouch, attached only to the top card of the human deck.
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            startCardDrag(view);
            view.startDrag(null, new View.DragShadowBuilder(view), view, 0);
            view.clearAnimation();
            view.setVisibility(View.INVISIBLE);

            return true;
        }
        else if(event.getAction() == MotionEvent.ACTION_UP)
        {
            view.clearAnimation();
            view.setVisibility(View.VISIBLE);
            if(!roundLocked)
                enableDragging();
            return true;
        }
        else
            return false;
    }

    private void showDraggedCardLater()
    {
        // Posted to the card's queue so the card becomes visible after the current drag handling.
        draggedCard.setVisibility(View.VISIBLE);
    }

    private void showDraggedCard()
    {
        draggedCard.setVisibility(View.VISIBLE);
    }

    private void showKnockButton()
    {
        setKnockVisible(true);
    }

    // Tras jugar el humano, actualiza la reacción del bot
    private void afterCardPlayed()
    {
        // Posted cardMoveDelay after a successful human play, so the bot can react to the changed
        // pile.
        if(!roundLocked)
            updateTurnAnimation();
    }

    // Descubre la carta al terminar de taparla
    private void uncoverCard(CardImageView cardImageView)
    {
        // Runs halfway through the animation started by coverCard.
        if(soundEnabled)
            playSound(1);

        cardImageView.setCartaTapada(false);
    }

    // Coloca las cartas de una partida recuperada
    private void restoreBoard()
    {
        int[] initialPos;
        Card card;
        CardImageView cardView;
        RelativeLayout.LayoutParams params;

        // Slot cards are shown face up at their slot positions.
        for(int p=0;p<2;p++)
            for(int j=0;j<4;j++)
            {
                card = gameState.getSlotCard(p, j);
                if(card != null)
                {
                    tableCards[p][j] = new CardImageView(this);
                    tableCards[p][j].setCarta(card, false);
                    params = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.setMargins(slotPosX[p][j], slotPosY[p][j], 0, 0);
                    tableCards[p][j].setLayoutParams(params);
                    table.addView(tableCards[p][j]);
                }
            }
        for(int p=0;p<2;p++)
        {
            int count = gameState.getDeckSize(p); // cartas boca abajo en el mazo

            for(int j=0;j<count;j++)
            {
                cardView = new CardImageView(this);
                cardView.setCartaTapada(false);
                // Deck views carry no Card and are stacked with the usual offset.
                initialPos = new int[]{deckPosX[p]-stackOffsetX*j/40, deckPosY[p]-stackOffsetY*j/40};
                params = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.setMargins(initialPos[0], initialPos[1], 0, 0);
                cardView.setLayoutParams(params);

                table.addView(cardView);
                drawPiles[p].add(cardView);
            }
        }
        for(int p=0;p<2;p++)
        {
            // Pile views are added bottom first, so the last one added is the top card and is
            // drawn over the others.
            int count = gameState.getPileSize(p);

            for(int j=0;j<count;j++)
            {
                card = gameState.getPileCard(p, j);
                cardView = new CardImageView(this);
                cardView.setCarta(card, false);
                initialPos = new int[]{pilePosX[p]-stackOffsetX*j/40, pilePosY[p]-stackOffsetY*j/40};
                params = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.setMargins(initialPos[0], initialPos[1], 0, 0);
                cardView.setLayoutParams(params);

                table.addView(cardView);
                tablePiles[p].add(cardView);
            }
        }
    }

    /**
     * El usuario quiere recuperar la partida guardada.
     */
    private void onResumeSaved(SharedPreferences preferences, DialogInterface dialog, int which)
    {
        SharedPreferences.Editor editor = preferences.edit();
        // recuperar makes the recreated activity load the saved state in its layout callback;
        // guardar is cleared so onStart does not ask again.
        editor.putBoolean("guardar", false);
        editor.putBoolean("recuperar", true);
        editor.apply();
        // With gameInProgress false, the onStop run by recreate writes guardar false instead of
        // saving the current board over the stored one.
        gameInProgress = false;
        recreate();
    }

    /**
     * El usuario descarta la partida guardada.
     */
    private void onDiscardSaved(SharedPreferences preferences, DialogInterface dialog, int which)
    {
        // With recuperar false, the recreated activity starts a new game.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("guardar", false);
        editor.putBoolean("recuperar", false);
        editor.apply();
        gameInProgress = false;
        recreate();
    }

    /**
     * Comienza el juego de la ronda una vez colocadas las cartas.
     */
    private void beginRound()
    {
        // From here on, onStop saves the game, and later rounds deal cards instead of restoring
        // them.
        gameInProgress = true;
        restoringGame = false;
        // A restored state can already have a winner, which ends the round at once.
        int resultPlayer = gameState.getWinner();

        if(resultPlayer != -1)
        {
            endRound(resultPlayer);
            return;
        }

        if(soundEnabled)
            playSound(2);

        // The order matters: the human gets listeners first, then the engine gets the board before
        // the bot's first move.
        setHandOpen(true);
        setKnockVisible(true);
        enableDragging();
        setDropListeners();
        syncEngineState(true);
        applyNextMove(true);
	}

	// Comprueba si el movimiento del bot sigue siendo válido tras jugar el humano y, si no, lo corrige
	private void updateTurnAnimation()
	{
		// Runs after each human play. Types 0, 4 and 5 keep their animations and only restart the
		// chain below; any other unhandled type returns at once.
		updateHandPosition();
		
		switch(engine.getCurrentMove().getTipo())
		{
		case 0:
		case 4:
		case 5:
			break;
		// A carry to a pile stays valid while the carried card can still go on the pile's top
		// card.
		case 3:
			// si la carta de arriba de la pila no ha cambiado, el movimiento sigue valiendo
			if(engine.getCurrentMove().getCarta().canPlayOn(tablePiles[engine.getCurrentMove().getDestino()]
					.get(tablePiles[engine.getCurrentMove().getDestino()].size()-1).getCarta()))
				return;
			// Otherwise the card stops at the hand's current point, the bot error sound plays, and
			// the hand is stopped as for type 1.
			lastPlayedCard.clearAnimation();
			RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
			cardParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			cardParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			cardParams.setMargins(handIconPos[0], handIconPos[1], 0, 0);
			lastPlayedCard.setLayoutParams(cardParams);
			if(soundEnabled)
				playSound(7);
			// sin break
		case 1:
			// A plain hand move keeps going if the engine, given the new board, still plans a type
			// 1 move to the same destination.
			if(engine.getCurrentMove().getTipo() == 1)
			{
				syncEngineState(true);
				Pseudoevento move = engine.getPlannedMove();
				if(move.getTipo() == 1 && move.getDestino() == engine.getCurrentMove().getDestino())
					return;
			}
			// Stops the hand at its interpolated point by clearing the animation and setting the
			// margins there.
			handIcon.clearAnimation();
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.setMargins(handIconPos[0], handIconPos[1], 0, 0);
			handIcon.setLayoutParams(params);
			break;
		default:
			return;
		}
		
		// Pending bot steps are cancelled, and the chain restarts from the current point after
		// half a flip.
		handler.removeCallbacks(drawRunnable);
		handler.removeCallbacks(endTurnRunnable);
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, getResources().getInteger(R.integer.dur_flip)/2);
	}

	/**
	 * Voltea una carta y la descubre a mitad de la animación.
	 */
	private void flipCard(CardImageView carta, Card card)
	{
		// The face is set halfway through the flip animator, at dur_flip/2.
		AnimatorSet giro = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.flip);
		giro.setTarget(carta);
		giro.start();
		
		handler.postDelayed(() -> revealCard(carta, card), getResources().getInteger(R.integer.dur_flip)/2);
	}

    /**
     * Termina el arrastre de una carta cuando todos los receptores han recibido el fin.
     */
    private void finishCardDrag()
    {
        // No drop listener recorded a target, so the card goes back to where it came from.
        if(pendingSlot == -1) // arrastre inválido
        {
            draggedCard.post(this::showDraggedCardLater);

            if(soundEnabled)
                playSound(6);

            // A value of -1 after the search means the card came from the deck.
            int cardIndex = -1;

            for(int i=0;i<4;i++)
                if(draggedCard == tableCards[0][i])
                {
                    cardIndex = i;
                    break;
                }
            int[] currentPos = new int[2];
            if(cardIndex == -1)
            {
                currentPos[0] = deckPosX[0]-stackOffsetX*(drawPiles[0].size()-1)/40;
                currentPos[1] = deckPosY[0]-stackOffsetY*(drawPiles[0].size()-1)/40;
            }
            else
            {
                currentPos[0] = slotPosX[0][cardIndex];
                currentPos[1] = slotPosY[0][cardIndex];
            }

            // The return time grows with distance: boardLimit px takes 1000 ms, plus 100 ms. A 300
            // px trip with boardLimit 1500 takes 300 ms. dragPosition stays (0,0) if no drop or
            // exit was seen on the table.
            int time = distanceBetween(currentPos, dragPosition)*1000/boardLimit+100;
            // Slides from the drop point back to the slot or to the deck top.
            animateView(draggedCard, dragPosition, currentPos, time, 0);
        }
        else if(droppedOnPile) // soltada sobre una pila de juego
        {
            int cardIndex = -1;

            for(int i=0;i<4;i++)
                if(draggedCard == tableCards[0][i])
                {
                    cardIndex = i;
                    break;
                }
            // A deck card is never played straight to a pile: cardIndex -1 short-circuits to
            // failure.
            boolean success = (cardIndex != -1) && tryPlayCard(draggedCard, 0, cardIndex, pendingSlot);

            if(success)
            {
                if(soundEnabled)
                    playSound(5);

                // The card is already the last element of the pile, so its margins use index
                // size-1.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, cardHeight);

                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.setMargins(
                        pilePosX[pendingSlot]-stackOffsetX*(tablePiles[pendingSlot].size()-1)/40,
                        pilePosY[pendingSlot]-stackOffsetY*(tablePiles[pendingSlot].size()-1)/40, 0, 0);
                draggedCard.setLayoutParams(params);

                handler.postDelayed(this::afterCardPlayed, cardMoveDelay);
            }
            else
            {
                if(soundEnabled)
                    playSound(6);

                int[] currentPos = new int[2];
                // The rejected card starts one stack step above the pile's top card and slides
                // back in 500 ms.
                currentPos[0] = pilePosX[pendingSlot]-stackOffsetX*tablePiles[pendingSlot].size()/40;
                currentPos[1] = pilePosY[pendingSlot]-stackOffsetY*tablePiles[pendingSlot].size()/40;
                int[] finalPos = new int[2];

                if(cardIndex == -1)
                {
                    finalPos[0] = deckPosX[0]-stackOffsetX*(drawPiles[0].size()-1)/40;
                    finalPos[1] = deckPosY[0]-stackOffsetY*(drawPiles[0].size()-1)/40;
                }
                else
                {
                    finalPos[0] = slotPosX[0][cardIndex];
                    finalPos[1] = slotPosY[0][cardIndex];
                }
                animateView(draggedCard, currentPos, finalPos, 500, 0);
            }

            // Posted so the card becomes visible after the layout changes above.
            draggedCard.post(this::showDraggedCard);
        }
        else // soltada sobre una baza libre
        {
            if(soundEnabled)
                playSound(4);

            // On a free slot the card is placed at once, and onCardDropped updates the state after
            // this pass.
            draggedCard.bringToFront();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, cardHeight);

            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.setMargins(slotPosX[0][pendingSlot], slotPosY[0][pendingSlot], 0, 0);
            draggedCard.setLayoutParams(params);

            draggedCard.post(this::onCardDropped);
        }

        // Per-drag listeners are removed; enableDragging restores the touch listeners if the round
        // is still open.
        draggedCard.setOnTouchListener(null);
        for(int i=0;i<4;i++)
            slotHoles[0][i].setOnDragListener(null);

        if(!roundLocked)
            draggedCard.post(this::enableDragging);
    }

    /**
     * Guarda la posición en la que se suelta o sale la carta arrastrada.
     */
    final class DragPositionListener implements View.OnDragListener
    {
        @Override
        public boolean onDrag(View view, DragEvent event)
        {
            switch(event.getAction())
            {
                case DragEvent.ACTION_DROP:
                case DragEvent.ACTION_DRAG_EXITED:
                    // Event coordinates are relative to the table, and subtracting half a card
                    // gives the top-left margin. A drop at (400, 900) with a 120 by 180 card gives
                    // (340, 810).
                    dragPosition[0] = (int) event.getX()-cardWidth/2;
                    dragPosition[1] = (int) event.getY()-cardHeight/2;
                    break;
                default:
                    break;
            }

            return true;
        }
    }

    /**
     * Recibe la carta soltada sobre una pila de juego.
     */
    final class PileDropListener implements View.OnDragListener
    {
        /**
         * The play pile this listener watches.
         */
        private final int pileIndex;

        public PileDropListener(int index)
        {
            pileIndex = index;
        }

        @Override
        public boolean onDrag(View view, DragEvent event)
        {
            switch(event.getAction())
            {
                case DragEvent.ACTION_DROP:
                    // Marks a drop on a play pile. pendingSlot then holds the pile index.
                    droppedOnPile = true;
                    pendingSlot = pileIndex;
                    break;
                // Counted in the same way as the slot listeners.
                case DragEvent.ACTION_DRAG_ENDED:
                    onDragCounted();
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Cuenta los receptores que han terminado el arrastre; al llegar todos se resuelve.
     */
    private synchronized void onDragCounted()
    {
        // Only the last ACTION_DRAG_ENDED resolves the drag. The drop event comes before any end
        // event, so pendingSlot is set by then. With one free slot, dropTarget is 3 and the third
        // call resolves the drag.
        if(++dropCount == dropTarget)
            finishCardDrag();
    }

    /**
     * Tapa una carta y la destapa a mitad de la animación.
     */
    private void coverCard(CardImageView card)
	{
		// Same pattern as flipCard, using the tapar animator and dur_tapar.
		AnimatorSet giro = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.tapar);
		giro.setTarget(card);
		giro.start();
		
		handler.postDelayed(() -> uncoverCard(card), getResources().getInteger(R.integer.dur_tapar)/2);
	}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initSoundPool()
    {
        // Volume keys then adjust the music stream that the samples play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // SoundPool.Builder needs API 21, and older devices use the deprecated constructor. Up to
        // 8 samples play at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(8)
                    .setAudioAttributes(attributes)
                    .build();
        }
        else
            soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);

        // Eleven slots for the list below; playSound indices follow its order.
        soundIds = new int[11];
        loadSound(0, new int[]{ R.raw.barajeo, R.raw.girar_carta, R.raw.empezar, R.raw.echar_carta,
                R.raw.deslizar_carta, R.raw.acierto, R.raw.error_humano, R.raw.error_bot, R.raw.fin_juego,
                R.raw.gana, R.raw.pierde });
    }

    // Carga los sonidos uno tras otro
    private void loadSound(int index, int[] ids)
    {
        // Samples load one at a time: each completion registers the listener again for the next
        // index, so the list is walked in order.
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> onSoundLoaded(index, ids, pool, sampleId, status));
        soundIds[index] = soundPool.load(this, ids[index], 1);
    }

    private void onSoundLoaded(int index, int[] ids, SoundPool pool, int sampleId, int status)
    {
        int next = index+1;
        // After the last sample, the opening shuffle plays for new games only, and then the first
        // round starts.
        if(next == ids.length)
        {
            if(soundEnabled && !restoringGame)
                playSound(0);
            startNextRound();
        }
        else
            loadSound(next, ids);
    }

    private void playSound(int index)
    {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Volume is the music stream's level as a fraction of its maximum; 6 of 15 gives 0.4.
        float streamVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)/
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Priority 1, no loop, normal rate.
        soundPool.play(soundIds[index], streamVolume, streamVolume, 1, 0, 1.0f);
    }

    private void playStartSound()
    {
        // Index 0 is barajeo, posted by collectPiles after the cards reach the decks.
        playSound(0);
    }

    /**
     * La mano del bot llega a la pila que recoge.
     */
    private void onWinnerHandShown()
    {
        // The hand closes at the pile, just before the bot's claim is posted to run.
        setHandOpen(false);
        if(soundEnabled)
            playSound(3);
    }

    /**
     * La mano del bot vuelve al centro.
     */
    private void onWinnerHandHidden()
    {
        setHandOpen(true);
    }

    /**
     * Muestra la cuenta atrás 3, 2, 1 en el centro del tapete.
     */
    private void showCountdown(int delayTime, int blendTime)
    {
        final TextView textView = new TextView(this);
        // The text sits below the centre line by three fifths of a card width.
        final int top = table.getHeight()/2+cardWidth*3/5;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.setMargins(0, top, 0, 0);
        textView.setLayoutParams(params);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_contador));
        textView.setTextColor(getResources().getColor(R.color.color_contador));
        textView.setTypeface(null, Typeface.BOLD);
        table.addView(textView);
        // Each number lasts blendTime. With delay 1300 and blend 400, the text shows 3 at 1300 ms,
        // 2 at 1700 ms and 1 at 2100 ms, and is removed at 2500 ms.
        handler.postDelayed(() -> showCountdownThree(textView), delayTime);
        handler.postDelayed(() -> showCountdownTwo(textView), delayTime+blendTime);
        handler.postDelayed(() -> showCountdownOne(textView), 2L*blendTime+delayTime);
        handler.postDelayed(() -> hideCountdown(textView), delayTime+blendTime*3L);
	}

    private static void showCountdownThree(TextView textView)
    {
        textView.setText("3");
    }

    private static void showCountdownTwo(TextView textView)
    {
        textView.setText("2");
    }

    private static void showCountdownOne(TextView textView)
    {
        textView.setText("1");
    }

    private void hideCountdown(TextView countdownText)
    {
    	table.removeView(countdownText);
    }

    // Cambia el gráfico de la mano del bot entre abierta y cerrada
    private void setHandOpen(boolean open)
    {
        handIcon.setImageResource((open) ? R.drawable.mano_abierta : R.drawable.mano_cerrada);
    }

    // Coloca el botón de pedir cartas sobre el mazo del humano y lo muestra u oculta
    private void setKnockVisible(boolean visible)
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The button follows the deck's top card. With 21 cards the top is at index 20, half a
        // stack offset up and left of the base.
        params.setMargins(deckPosX[0]-stackOffsetX*(drawPiles[0].size()-1)/40, deckPosY[0]-stackOffsetY*(drawPiles[0].size()-1)/40, 0, 0);
        knockButton.setLayoutParams(params);
        // Raised above the deck cards so that it receives the click.
        knockButton.bringToFront();

        knockButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

	// Muestra sobre las pilas de juego los huecos para que el humano elija cuál recoge
	private void showPileChoices()
	{
		if(soundEnabled)
			playSound(2);
		
		// A fresh pair of holes is made for each tie, placed over each pile's top card and removed
		// by whichever claim comes first.
		pileHoles = new ImageView[2];
		for(int i=0;i<2;i++)
		{
			pileHoles[i] = new ImageView(this);
			pileHoles[i].setImageResource(R.drawable.hueco_mano);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.setMargins(pilePosX[i]-stackOffsetX*(tablePiles[i].size()-1)/40, pilePosY[i]-stackOffsetY*(tablePiles[i].size()-1)/40, 0, 0);
			pileHoles[i].setLayoutParams(params);
			table.addView(pileHoles[i]);
		}
		
		pileHoles[0].setOnClickListener(this::chooseFirstPile);
		pileHoles[1].setOnClickListener(this::chooseSecondPile);
    }

    private void onBannerClick(View v)
    {
        // Opens the URL from resources in whatever app handles ACTION_VIEW.
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(getResources().getString(R.string.url_juegos_don_naipe))));
    }

	// Tapa una carta de una pila de juego y la lleva a un mazo
	private void animateCardToDeck(CardImageView card, int pile, int pileIndex, int deck, int deckIndex)
	{
		// The cover animation starts at once, and the slide, which lasts dur_tapar, starts halfway
		// through it.
		card.bringToFront();
		coverCard(card);
		
		int[] sourcePos = new int[]{ pilePosX[pile]-stackOffsetX*pileIndex/40, pilePosY[pile]-pileIndex*stackOffsetY/40 };
		int[] destPos = new int[]{ deckPosX[deck]-stackOffsetX*deckIndex/40, deckPosY[deck]-stackOffsetY*deckIndex/40 };
		animateView(card, sourcePos, destPos, getResources().getInteger(R.integer.dur_tapar), getResources().getInteger(R.integer.dur_tapar)/2);
	}
	
	// Mueve la vista a su destino animando desde el origen, con retardo opcional
	private void animateView(View view, int[] from, int[] to, int duration, int offset)
	{
		// A zero offset runs at once; otherwise the move is posted. Note that animateViewTo takes
		// the target before the source.
		if(offset == 0)
			animateViewTo(view, to, from, duration);
		else
			handler.postDelayed(() -> animateViewTo(view, to, from, duration), offset);
	}

	// Descubre la carta en su vista
	private void revealCard(CardImageView card, Card cardObject)
	{
		if(soundEnabled)
			playSound(1);

		// Sets the face on the view; called halfway through flipCard.
		card.setCarta(cardObject, false);
	}

	// Lleva las pilas de juego a los mazos: el jugador "player" se queda con la pila "pile"
	private synchronized void collectPiles(int player, int pile)
	{
		// Both the human's click and the bot's timer call this. The first call of each tie sets
		// the flag, and later calls only play the bot error sound.
		if(!collectingPiles)
		{
			collectingPiles = true;
			
			if(player == 1)
			{
				// A bot claim removes the holes the human did not use.
				table.removeView(pileHoles[0]);
				table.removeView(pileHoles[1]);
				if(soundEnabled)
					playSound(6);
			}
			
			// The state changes first, and the views follow with delays.
			gameState.collectPiles(player, pile);
			
			int totalDelay = 0;
			for(int p=0;p<2;p++)
			{
				// The claiming player takes pile, and the other player gets the other pile.
				int currentPile = (p == player) ? pile : (pile == 0) ? 1 : 0;
				int deckSize = drawPiles[p].size(), pileSize = tablePiles[currentPile].size();
				
				// Cards leave the pile from the top down, and each lands at deck index
				// deckSize+(pileSize-1-i), so pile order is reversed on the deck. Deck 5 and
				// pile 3: i=2 goes to 5 at 0 ms, i=1 to 6 after one dur_tapar, i=0 to 7 after two.
				for(int i=pileSize-1;i>=0;i--)
				{
					CardImageView card = tablePiles[currentPile].remove(i);
					drawPiles[p].add(card);
					// CardCollectTask receives the activity, the source pile and index, the target
					// deck and the deck index.
					handler.postDelayed(new CardCollectTask(this, card, currentPile, i, p, deckSize+pileSize-1-i), 
							(long) (pileSize-1-i)*getResources().getInteger(R.integer.dur_tapar));
				}

				// sonido de barajeo
				if(soundEnabled && pileSize > 1)
					handler.postDelayed(this::playStartSound, (long) (pileSize+1)*getResources().getInteger(R.integer.dur_tapar));

				// The round waits for the longer pile: piles of 5 and 3 with a dur_tapar of 400
				// give 2400 ms.
				if(totalDelay < (pileSize+1)*getResources().getInteger(R.integer.dur_tapar))
					totalDelay = (pileSize+1)*getResources().getInteger(R.integer.dur_tapar);
			}
			
			handler.postDelayed(this::startNextRound, totalDelay);
		}
		else if(soundEnabled && player == 1)
			playSound(7);
	}

    // Descubre la carta de arriba de cada mazo sobre las pilas de juego
    private void revealTopCards()
    {
        // Called from onPassClick and from applyNextMove; it does nothing once the round is
        // locked.
        if(roundLocked)
            return;
        knockPending = false;
        humanTurnPending = false;
        // One card per player, or null for a player with nothing to turn.
        Card[] topCards = gameState.turnTopCards();

        if(topCards[0] == null && topCards[1] == null)
        {
            showNoCardsDialog();
            return;
        }
        for(int p=0;p<2;p++)
            if(!drawPiles[p].isEmpty())
            {
                CardImageView card = drawPiles[p].get(drawPiles[p].size()-1);
                Card cardObject = topCards[p];
                // Each top card slides for 400 ms from its deck to its pile's new top and is then
                // flipped.
                int[] fromPos = new int[]{ deckPosX[p]-stackOffsetX*(drawPiles[p].size()-1)/40, deckPosY[p]-stackOffsetY*(drawPiles[p].size()-1)/40 };

                drawPiles[p].remove(card);
                tablePiles[p].add(card);

                int[] toPos = new int[]{ pilePosX[p]-stackOffsetX*(tablePiles[p].size()-1)/40, pilePosY[p]-stackOffsetY*(tablePiles[p].size()-1)/40 };
                animateView(card, fromPos, toPos, 400, 0);

                handler.postDelayed(() -> flipDrawnCard(card, cardObject), 400);
            }

        // The engine gets the new board once the flip ends, and the bot's next step runs
        // cardMoveDelay later.
        handler.postDelayed(drawRunnable, getResources().getInteger(R.integer.dur_flip)+400);
        handler.postDelayed(endTurnRunnable, cardMoveDelay+400+getResources().getInteger(R.integer.dur_flip));

        // The button stays hidden until both turned cards are face up.
        knockButton.setVisibility(View.GONE);
        handler.postDelayed(this::showKnockButton, 400+getResources().getInteger(R.integer.dur_flip));
    }

    private void flipDrawnCard(CardImageView card, Card cardObject)
    {
        flipCard(card, cardObject);
    }

    private void flipSlotCard(CardImageView card, Card cardObject)
    {
        flipCard(card, cardObject);
    }

    // Voltea la carta de una baza, con retardo opcional
    private void flipCardAt(int player, int slot, Card card, int delay)
    {
        // The view is read now, so a posted flip still targets the card that held the slot when
        // this was called.
        CardImageView cardView = tableCards[player][slot];
        if(delay == 0)
            flipCard(cardView, card);
        else
            handler.postDelayed(() -> flipSlotCard(cardView, card), delay);
    }

    /**
     * The view is laid out at its target at once, and a TranslateAnimation runs from the offset
     * (from - to) back to zero, so the view appears to travel from the start. Going from (100, 50)
     * to (300, 50) starts 200 px to the left. fillAfter keeps the end position.
     */
    private void animateViewTo(View view, int[] to, int[] from, int dur)
	{
		view.bringToFront();
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.setMargins(to[0], to[1], 0, 0);
		
		TranslateAnimation animationObject = new TranslateAnimation(-(to[0]-from[0]), 0.0f, -(to[1]-from[1]), 0.0f);
		animationObject.setDuration(dur);
		animationObject.setFillAfter(true);
		
		view.setLayoutParams(params);
		view.startAnimation(animationObject);
	}

    /**
     * Ejecuta el siguiente movimiento del bot que indica el motor.
     */
    private void applyNextMove(boolean compoundMove)
    {
        // Each call takes one move and, unless it is type 0, posts endTurnRunnable after the
        // move's duration, which forms a chain of steps.
        Pseudoevento move = engine.takeNextMove();
        moveStartTime = engine.getMoveStartTime();
        int startTime = 0;

        // In a chain, the previous move is taken as finished, so the hand is at its target;
        // otherwise the hand starts from its interpolated point.
        if(compoundMove)
        {
            handIconPos[0] = handIconTo[0]; // el destino anterior es la nueva posición
            handIconPos[1] = handIconTo[1];
        }
        handIconFrom[0] = handIconPos[0]; // nuevo inicio
        handIconFrom[1] = handIconPos[1];

        int source = move.getOrigen();
        int target = move.getDestino();
        int type = move.getTipo();
        int hipotenuse;

        switch(type)
        {
            case 0:
                break;
            case 1: // la mano se mueve sin carta
                humanTurnPending = false;
                setHandOpen(true);
                // After the round ends, every type 1 move heads to centerPos.
                if(roundLocked)
                {
                    handIconTo[0] = centerPos[0];
                    handIconTo[1] = centerPos[1];
                }
                else if(target == -1) // hacia el mazo
                {
                    // A target of -1 sends the hand to the bot deck.
                    handIconTo[0] = deckPosX[1]-stackOffsetX*drawPiles[1].size()/40;
                    handIconTo[1] = deckPosY[1]-stackOffsetY*drawPiles[1].size()/40;
                }
                else
                {
                    handIconTo[0] = slotPosX[1][target];
                    handIconTo[1] = slotPosY[1][target];
                }
                hipotenuse = distanceBetween(handIconFrom, handIconTo);
                // The duration is msPerUnit plus travel time: 600 px at 1200 px/s with msPerUnit
                // 40 takes 540 ms.
                startTime = msPerUnit+hipotenuse*1000/pixelsPerSecond;
                animateView(handIcon, handIconFrom, handIconTo, startTime, 0);
                handIcon.bringToFront();
                break;
            case 2: // lleva una carta a una baza
                humanTurnPending = false;
                if(soundEnabled)
                    playSound(3);

                // The hand closes because the card travels with it.
                setHandOpen(false);
                handIconTo[0] = slotPosX[1][target];
                handIconTo[1] = slotPosY[1][target];
                hipotenuse = distanceBetween(handIconFrom, handIconTo);
                startTime = msPerUnit+hipotenuse*1000/pixelsPerSecond;
                animateView(handIcon, handIconFrom, handIconTo, startTime, 0);
                lastPlayedCard = (source == -1) ? drawPiles[1].get(drawPiles[1].size()-1) : tableCards[1][target]; // desde el mazo no hay baza de origen
                animateView(lastPlayedCard, handIconFrom, handIconTo, startTime, 0);
                handIcon.bringToFront();
                break;
            case 3: // lleva una carta a una pila de juego
                humanTurnPending = false;
                if(soundEnabled)
                    playSound(3);

                setHandOpen(false);
                handIconTo[0] = pilePosX[target]-(stackOffsetX*tablePiles[target].size()+1)/40;
                handIconTo[1] = pilePosY[target]-(stackOffsetY*tablePiles[target].size()+1)/40;
                hipotenuse = distanceBetween(handIconFrom, handIconTo);
                startTime = msPerUnit+hipotenuse*1000/pixelsPerSecond;
                animateView(handIcon, handIconFrom, handIconTo, startTime, 0);
                // The carried card leaves from the bot slot given by the origin.
                animateView(lastPlayedCard = tableCards[1][source], handIconFrom, handIconTo, startTime, 0);
                handIcon.bringToFront();
                break;
            case 4: // completa el movimiento anterior
                humanTurnPending = false;
                startTime = cardMoveDelay;
                // Type 4 finishes what the engine decided, and the decided move's type picks how
                // it ends.
                Pseudoevento followingMove = engine.getDecidedMove();
                switch(followingMove.getTipo())
                {
                    case 1: // espera al humano
                        humanTurnPending = true;
                        // The wait ends the chain as a type 0 does; revealTopCards starts it again.
                        type = 0;
                        if(knockPending)
                            revealTopCards();
                        break;
                    case 2: // suelta la carta en la baza
                        if(soundEnabled)
                            playSound(4);

                        setHandOpen(false);
                        // From the deck, gameState draws into the slot and the top deck view moves
                        // there and is flipped. The chain waits the extra flip time, and the
                        // engine is refreshed after the flip.
                        if(followingMove.getOrigen() == -1)
                        {
                            Card card = gameState.drawCard(1, followingMove.getDestino());
                            if(card != null)
                            {
                                lastPlayedCard = drawPiles[1].remove(drawPiles[1].size()-1);
                                tableCards[1][followingMove.getDestino()] = lastPlayedCard;
                                flipCardAt(1, followingMove.getDestino(), card, 0);
                                startTime += getResources().getInteger(R.integer.dur_flip);
                                handler.postDelayed(drawRunnable, getResources().getInteger(R.integer.dur_flip));
                            }
                        }
                        break;
                    case 3: // suelta la carta en la pila
                        // A drop the state rejects queues a type 5 move with the same card, origin
                        // and destination. endRound treats type 5 like types 2 and 3 when it
                        // returns a carried card.
                        if(tryPlayCard(lastPlayedCard = tableCards[1][followingMove.getOrigen()], 1, followingMove.getOrigen(), followingMove.getDestino()))
                        {
                            if(soundEnabled)
                                playSound(5);
                        }
                        else
                        {
                            if(soundEnabled)
                                playSound(7);
                            Pseudoevento cardMove = new Pseudoevento(5);
                            cardMove.setCarta(followingMove.getCarta());
                            cardMove.setOrigen(followingMove.getOrigen());
                            cardMove.setDestino(followingMove.getDestino());
                            engine.addMove(cardMove);
                        }
                        break;
                    default:
                        break;
                }
                // The engine gets the board after each completion unless the bot is waiting.
                if(!humanTurnPending)
					syncEngineState(true);
				break;
            default:
                break;
        }

        // Type 0, and the waiting case forced to 0, end the chain.
        if(type != 0)
            handler.postDelayed(endTurnRunnable, startTime);
    }

    /**
     * Ajusta las velocidades al nivel de juego.
     */
    private void configureSpeed(int level, boolean challenge)
    {
        // With width 1200 at challenge level 2: step is 400, pixelsPerSecond 1400, msPerUnit
        // 1200000/28000 = 42, cardMoveDelay 126 and boardLimit 600+2800 = 3400. Survival steps are
        // half as large, but boardLimit uses twice as many of them.
        int width = table.getWidth();
        int halfWidth = width/2;
        int step = (challenge) ? width/3 : width/6;
        pixelsPerSecond = level*step+halfWidth;
        msPerUnit = width*1000/(pixelsPerSecond*20);
        cardMoveDelay = 3*msPerUnit;
        boardLimit = halfWidth + ((challenge) ? step*7 : step*14);
    }

	// Crea los huecos de las pilas, mazos y bazas, y el botón de pedir cartas
	private void createBoardViews()
	{
		// Outlines of the two play piles at pilePos. They become the drop targets for plays.
		playPileHoles = new ImageView[2];
		for(int i=0;i<2;i++)
		{
			playPileHoles[i] = new ImageView(this);
			playPileHoles[i].setImageResource(R.drawable.hueco_carta);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.setMargins(pilePosX[i], pilePosY[i], 0, 0);
			playPileHoles[i].setLayoutParams(params);
			table.addView(playPileHoles[i]);
		}
		
		ImageView[] deckSlots = new ImageView[2];
		// Outlines under the two decks, kept only in this local array.
		for(int i=0;i<2;i++)
		{
			deckSlots[i] = new ImageView(this);
			deckSlots[i].setImageResource(R.drawable.hueco_carta);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.setMargins(deckPosX[i], deckPosY[i], 0, 0);
			deckSlots[i].setLayoutParams(params);
			table.addView(deckSlots[i]);
		}
		
		slotHoles = new ImageView[2][4];
		// Slot outlines for both rows; the human's are reused as drop targets.
		for(int i=0;i<2;i++)
			for(int j=0;j<4;j++)
			{
				slotHoles[i][j] = new ImageView(this);
				slotHoles[i][j].setImageResource(R.drawable.hueco_carta);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.setMargins(slotPosX[i][j], slotPosY[i][j], 0, 0);
				slotHoles[i][j].setLayoutParams(params);
				table.addView(slotHoles[i][j]);
			}

        // botón de pedir cartas sobre el mazo del humano
        knockButton = new ImageView(this);
        // Starts at the base deck position; setKnockVisible moves it to the deck's top card.
        knockButton.setImageResource(R.drawable.hueco_mano);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.setMargins(deckPosX[0], deckPosY[0], 0, 0);
        knockButton.setLayoutParams(params);
        table.addView(knockButton);
	}

    // Activa los receptores de arrastre del tapete y de las pilas de juego
    private void setDropListeners()
    {
        // The table listener only tracks the drop point and does not count toward dropTarget.
        table.setOnDragListener(new DragPositionListener());
        playPileHoles[0].setOnDragListener(new PileDropListener(0));
        playPileHoles[1].setOnDragListener(new PileDropListener(1));
        // Base count of the two pile listeners; startCardDrag recomputes it for each drag.
        dropTarget = 2;
    }

    private int distanceBetween(int[] from, int[] to)
    {
        return distance(from[0], from[1], to[0], to[1]);
    }

	/**
	 * Distancia entre dos puntos de la pantalla.
	 */
	private int distance(int x0, int y0, int x1, int y1)
	{
        // Euclidean distance truncated to int; from (0, 0) to (3, 4) gives 5.
        return (int) Math.sqrt(Math.pow(x0-x1, 2.0)+Math.pow(y0-y1, 2.0));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_rapido);
	    analytics = FirebaseAnalytics.getInstance(this);

        // Players with more than 50 stored sessions get the 190 s interval instead of 210 s.
        if(getSharedPreferences("init", Context.MODE_PRIVATE).getInt("sesiones", 0) > 50)
            adIntervalMs = 190000L;

        noAds = getIntent().getBooleanExtra("ixrabex.rapido.sin_anuncios", false);
        // Created on the main thread, so every post runs on the UI thread.
        handler = new Handler();
	    initSizes();

	    bannerBackground = findViewById(R.id.fondo_banner_rapido);
        bannerImage = findViewById(R.id.banner_rapido);
	    adView = findViewById(R.id.adView);

        // Without ads, the banner and its fallback image leave the table.
        if(noAds)
        {
            table.removeView(adView);
            table.removeView(bannerImage);
            table.removeView(bannerBackground);
        }
        else
        {
            bannerImage.setOnClickListener(this::onBannerClick);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener()
            {
                private void openGamesPage(View view)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getResources().getString(R.string.url_juegos_don_naipe))));
                }

                @Override
                public void onAdFailedToLoad(LoadAdError errorCode) {
                    // On a failed load, the fallback image and its background are added again on
                    // top, and a click on the image now opens the games page.
                    table.removeView(bannerBackground);
                    table.removeView(bannerImage);
                    table.addView(bannerBackground);
                    table.addView(bannerImage);
                    bannerImage.setOnClickListener((view) -> openGamesPage(view));
                }

                @Override
                public void onAdLoaded() {
                    // A loaded ad takes the place of the fallback image.
                    table.removeView(bannerImage);
                    table.removeView(bannerBackground);
                    bannerImage.setOnClickListener(null);
                }
            });
        }
	    
	    // Table sizes are zero until the first layout, so all positioning waits for this callback.
	    table.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() 
                {
                    @Override
                    public void onGlobalLayout() 
                    {
                        // One-shot: later layout passes must not start the game again.
                        table.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        computeLayout();

                        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
                        // recuperar is consumed here, so it applies to a single launch.
                        restoringGame = preferences.getBoolean("recuperar", false);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("recuperar", false);
                        editor.apply();

                        // While a saved game waits for the onStart dialog, no game starts; the
                        // player's choice recreates the activity.
                        if(!preferences.getBoolean("guardar", false))
                            startGame();
                    }
                }
	    );
    }

    @Override
    public void onDestroy()
    {
    	if(!noAds)
    		adView.destroy();
        if(soundPool != null)
            soundPool.release();

        // onStop writes the state itself; this only sets the flag again.
        if(gameInProgress)
        {
            SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
            editor.putBoolean("guardar", true);
            editor.apply();
        }

        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back asks first: the negative button quits and the positive one closes the dialog.
        // Returning true keeps the default back action from running.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(!isFinishing())
            {
		    	String message = (String) getResources().getText(R.string.really_quit);
		    	dialog = new AlertDialog.Builder(this)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(R.string.quit)
		        .setMessage(message)
		        .setNegativeButton(R.string.salir, this::onQuitConfirmed)
		        .setPositiveButton(R.string.cancelar, null)
		        .create();
	    		dialog.show();
            }
			return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        if(!noAds)
        	adView.pause();
        
	    // Adds this foreground session to the time counted toward the next ad.
	    pausedMs += new Date().getTime()-lastResumeTime.getTime();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(!noAds)
        {
        	adView.resume(); 	
	        // A missing interstitial is requested again on each resume.
	        if(interstitialAd == null)
	        	loadInterstitial();
        }

        lastResumeTime = new Date();
    }

    /**
     * Carga un anuncio intersticial si no hay uno reciente.
     */
	private void loadInterstitial()
	{
        // Loads when no ad is held or the held one is more than 30 minutes old. adLoadedTime is
        // read only when interstitialAd is non-null.
        if(!noAds && (interstitialAd == null || new Date().getTime()-adLoadedTime.getTime() > 30*60*1000))
        {
            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(this, (String) getResources().getText(R.string.ad_rapido_int_unit_id),
                    adRequest, new InterstitialAdLoadCallback()
            {
                @Override
                public void onAdLoaded(InterstitialAd interstitial)
                {
                    interstitialAd = interstitial;
                    adLoadedTime = new Date();
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
                    {
                    	@Override
                    	public void onAdDismissedFullScreenContent()
                    	{
                    		// Both dismissal and show failure drop the ad and carry on with
                    		// dialogAction.
                    		interstitialAd = null;
                            continueAfterDialog();
                    	}

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError)
                        {
                            interstitialAd = null;
                            continueAfterDialog();
                        }
                    	
                    	@Override
                    	public void onAdShowedFullScreenContent()
                    	{
                    		// A shown ad restarts the foreground clock, stretches the next
                    		// interval by 5 s and stores the time in the RapidoConfigFILE
                    		// preferences.
                    		lastResumeTime = new Date();
                    		pausedMs = 0;
                            adIntervalMs += 5000L;
                            
                            SharedPreferences.Editor editor = getSharedPreferences("RapidoConfigFILE", 
                                    Context.MODE_PRIVATE).edit();
                            editor.putLong("timestamp_anuncio", (new Date()).getTime());
                            editor.apply();
                    	}
                    });
                }
                
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError)
                {
                    interstitialAd = null;
                }
            });
        }
	}

    /**
     * Al parar la actividad se guarda la partida en curso.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // All posted steps are dropped, so a stopped game resumes only through the saved state.
        handler.removeCallbacksAndMessages(null);

        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
        if(gameInProgress)
        {
            editor.putBoolean("guardar", true);
            editor.putBoolean("reto", challengeMode);
            editor.putInt("num_ronda", roundNumber);
            editor.putInt("nivel_superado", passedLevel);
            // The state bytes are stored as a String and turned back into bytes in startGame with
            // getBytes, both using the platform default charset.
            editor.putString("partida", new String(gameState.toBytes()));
        }
        else
            editor.putBoolean("guardar", false);
        editor.apply();
    }

    /**
     * Mantiene la pantalla encendida y ofrece recuperar la partida guardada.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        // A saved game left by onStop or onDestroy triggers the prompt, and the table is covered
        // by fondo_recuperar until the player chooses.
        if(preferences.getBoolean("guardar", false))
        {
        	if(dialog != null)
        		dialog.dismiss();
            findViewById(R.id.fondo_recuperar).setVisibility(View.VISIBLE);
            findViewById(R.id.fondo_recuperar).bringToFront();

            Resources resources = getResources();
            String title = resources.getString(R.string.titulo_recuperar_partida);
            String message = resources.getString(R.string.mensaje_recuperar_partida);

            // The positive button, labelled no, discards the saved game; the negative one,
            // labelled si, resumes it.
            dialog = new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.no, (dialog, which) -> onDiscardSaved(preferences, dialog, which))
            .setNegativeButton(R.string.si, (dialog, which) -> onResumeSaved(preferences, dialog, which))
            .create();
            if(!isFinishing())
                dialog.show();
        }
    }

    // Quita todas las cartas del tapete y empieza de nuevo
    private void resetGame()
    {
        // Used after a survival level is passed. It clears the flags and every view, builds a
        // fresh state and deck views, and starts the next round, which raises roundNumber and so
        // the speed.
        knockPending = false;
        humanTurnPending = false;
        roundLocked = false;

        for(int p=0;p<2;p++)
        {
            for(int i=tablePiles[p].size()-1;i>=0;i--)
            {
                CardImageView card = tablePiles[p].remove(i);
                table.removeView(card);
            }
            for(int i=drawPiles[p].size()-1;i>=0;i--)
            {
                CardImageView card = drawPiles[p].remove(i);
                table.removeView(card);
            }
            for(int i=0;i<4;i++)
                if(tableCards[p][i] != null)
                {
                    table.removeView(tableCards[p][i]);
                    tableCards[p][i] = null;
                }
        }

        gameState = new GameState2();
        dealStartingHands(20);
        startNextRound();
    }

    // Crea las 40 cartas tapadas y las reparte entre los dos mazos
    private void dealStartingHands(int humanCount)
    {
        int owner, index;
        CardImageView card;
        int posX, posY;
        RelativeLayout.LayoutParams params;

        for(int j=0;j<4*10;j++)
        {
            // The first humanCount cards go to the human deck; with 20, card 25 becomes bot deck
            // index 5.
            owner = (j < humanCount) ? 0 : 1;
            index = (j < humanCount) ? j : j-humanCount;

            card = new CardImageView(this);
            card.setCartaTapada(false);
            posX = deckPosX[owner]-stackOffsetX*index/40;
            posY = deckPosY[owner]-stackOffsetY*index/40;
            params = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.setMargins(posX, posY, 0, 0);
            card.setLayoutParams(params);

            table.addView(card);
            drawPiles[owner].add(card);
        }
    }

    /**
     * Informa al motor del estado del tapete.
     *
     * @param checkTiming true si hay que recalcular antes la posición de la mano del bot
     */
	private void syncEngineState(boolean checkTiming)
	{
        if(checkTiming)
            updateHandPosition();

        Card[] botSlotCards = new Card[4];
        Card[] humanSlotCards = new Card[4];
        int[] distances = new int[4];
        int botSlotCount = 0, humanSlotCount = 0, botCardCount, humanCardCount;
        for(int i=0;i<4;i++)
        {
            // Distances from the hand's current point to each bot slot are passed to the engine
            // along with the cards.
            distances[i] = distance(handIconPos[0], handIconPos[1], slotPosX[1][i], slotPosY[1][i]);
            if(tableCards[1][i] != null)
            {
                botSlotCards[i] = tableCards[1][i].getCarta();
                ++botSlotCount;
            }
            if(tableCards[0][i] != null)
            {
                humanSlotCards[i] = tableCards[0][i].getCarta();
                ++humanSlotCount;
            }
        }
        // Card counts include each player's deck.
        botCardCount = botSlotCount+drawPiles[1].size();
        humanCardCount = humanSlotCount+drawPiles[0].size();        
        Card[] tablePileCard = new Card[2];
        for(int p=0;p<2;p++)
            tablePileCard[p] = (tablePiles[p].size() == 0) ? null :
                    tablePiles[p].get(tablePiles[p].size()-1).getCarta();
        // The last two flags tell whether each player is down to one card.
        engine.updateState(botSlotCards, distances, tablePileCard, humanSlotCards, drawPiles[1].size() > 0,
        		botCardCount == 1, humanCardCount == 1);
	}

    // Desempate: devuelve las bazas a los mazos, cuenta atrás y el bot elige pila
    private void resolveTie()
    {
        // Flags are reset, and collectingPiles is cleared so that a new claim can be made.
        loadInterstitial();
        knockPending = false;
        humanTurnPending = false;
        roundLocked = false;
        collectingPiles = false;
        // The state takes the slot cards back first; the views then slide to their decks, 200 ms
        // apart within each player.
        gameState.returnSlotCards();

        for(int p=0;p<2;p++)
        {
            int moved = 0;
            for(int i=0;i<4;i++)
                if(tableCards[p][i] != null)
                {
                    CardImageView card = tableCards[p][i];
                    int[] from = new int[]{ slotPosX[p][i], slotPosY[p][i] };
                    drawPiles[p].add(card);
                    tableCards[p][i] = null;
                    int[] to = new int[]{ deckPosX[p]-stackOffsetX*(drawPiles[p].size()-1)/40,
                            deckPosY[p]-stackOffsetY*(drawPiles[p].size()-1)/40 };
                    card.setCartaTapada(false);
                    card.bringToFront();
                    animateView(card, from, to, 500, moved*200);
                    moved++;
                }
        }

        // The hand goes back to the centre from wherever it stood, and the countdown starts no
        // earlier than 1300 ms.
        int[] start = new int[]{ handIconPos[0], handIconPos[1] };
        handIconPos[0] = centerPos[0];
        handIconPos[1] = centerPos[1];
        handIconTo[0] = centerPos[0];
        handIconTo[1] = centerPos[1];
        handIconFrom[0] = centerPos[0];
        handIconFrom[1] = centerPos[1];
        int delay = msPerUnit+distanceBetween(start, handIconPos)*1000/pixelsPerSecond;
        animateView(handIcon, start, handIconPos, delay, 0);
        if(delay <= 1300)
            delay = 1300;
        showCountdown(delay, 400);
        // 1200 is the three 400 ms countdown steps, so the choice opens as the countdown text
        // disappears.
        delay += 1200;

        final int firstPileSize = gameState.getPileSize(0);
        final int secondPileSize = gameState.getPileSize(1);
        // The smaller pile, with ties going to pile 1, as in collectPilesFor.
        int pile = (firstPileSize < secondPileSize) ? 0 : 1;
        int[] pilePos = new int[]{ pilePosX[pile]-stackOffsetX*tablePiles[pile].size()/40,
                pilePosY[pile]-stackOffsetY*tablePiles[pile].size()/40 };
        // Hand travel takes two cardMoveDelay plus the distance time. The hand closes on arrival
        // and returns 2*cardMoveDelay later.
        int movementTime = cardMoveDelay*2+distanceBetween(centerPos, pilePos)*1000/pixelsPerSecond;
        int waitToIn = delay+movementTime;
        int waitToOut = waitToIn+cardMoveDelay*2;
        animateView(handIcon, centerPos, pilePos, movementTime, delay);
        animateView(handIcon, pilePos, centerPos, movementTime, waitToOut);
        handler.postDelayed(this::onWinnerHandShown, waitToIn);
        handler.postDelayed(this::onWinnerHandHidden, waitToOut);
        // The bot claims the smaller pile cardMoveDelay after its hand arrives. The human can
        // click a hole from `delay`, when showPileChoices runs, until then.
        handler.postDelayed(() -> collectPilesFor(firstPileSize, secondPileSize), cardMoveDelay+movementTime+delay);
        handler.postDelayed(this::showPileChoices, delay);
    }

    /**
     * Anima una carta recogida desde una pila de juego hasta su mazo.
     */
    public static void animateCollectedCard(RapidoClasicoActivity activity, CardImageView card,
                                            int pile, int pileIndex, int deck, int deckIndex)
    {
        // Exposes the private animateCardToDeck to code outside this class.
        activity.animateCardToDeck(card, pile, pileIndex, deck, deckIndex);
    }
}
