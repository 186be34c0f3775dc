/*
 * Holds the game options in one shared instance that getInstance() creates with defaults on first
 * use. Constructing with a Context reads mode, strategy, speed and sound from private shared
 * preferences and installs the new object as that instance. The Context constructor must run
 * before the options are read, or callers see the defaults.
 */
package juego;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Game configuration
 */
public class GameSettings {
    /**
     * This holds defaults until the Context constructor runs, which replaces the shared instance.
     */
    private static GameSettings instance;

    // configuration
	private boolean challengeMode = true;
    /**
     * Each entry is a fully qualified class name, and the stored "ia" number picks one by index.
     */
    private final String[] aiClassNames = new String[] {
        "ixrabex.rapido.bot.EstrategiaRapidoBasica",
        "ixrabex.rapido.bot.EstrategiaRapidoPro"
    };
    private String aiStrategy = aiClassNames[0];
    private int speed = 2;
    private boolean soundEnabled = true;

    private GameSettings() {
    }

    public static GameSettings getInstance() {
        if (instance == null) {
            instance = new GameSettings();
        }
        return instance;
    }

    public boolean isChallengeMode() {
        return challengeMode;
    }

    public String getBotClassName() {
        return aiStrategy;
    }

    public int getSpeed() {
        return speed;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public GameSettings(final Context ctx) {
		final SharedPreferences prefs = ctx.getSharedPreferences("RapidoConfigFILE", Context.MODE_PRIVATE);
		// Any nonzero mode means survival.
		final int modo = prefs.getInt("modo_partida", 0);
		if (modo == 0) { // reto
			challengeMode = true;
		}
		else { // supervivencia
			challengeMode = false;
		}
		final int ia = prefs.getInt("ia", 0);
		// Only 0 or 1 is valid here. Any other stored value throws ArrayIndexOutOfBoundsException.
		aiStrategy = aiClassNames[ia];
		// Speed is kept as stored, or 2 when the key is absent, and no range is enforced here.
		speed = prefs.getInt("rapidez", 2);
		soundEnabled = prefs.getBoolean("sonido", true);
        // From here on, getInstance() returns this configured object instead of a default one.
        instance = this;
	}
}
