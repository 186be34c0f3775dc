/*
 * Checks that GameSettings reads back what is stored in RapidoConfigFILE. Mode 0 means challenge,
 * ia 1 and 0 select the pro and basic bot strategies, and speed and sound pass through unchanged.
 */
package juego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ixrabex.rapido.bot.EstrategiaRapidoBasica;
import ixrabex.rapido.bot.EstrategiaRapidoPro;

@RunWith(RobolectricTestRunner.class)
public class GameSettingsTest {

    // read the settings as the game screens do: build from the context, then getInstance()
    private static GameSettings saved(int mode, int bot, int speed, boolean sound) {
        Context ctx = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the constructor below sees these values.
        ctx.getSharedPreferences("RapidoConfigFILE", Context.MODE_PRIVATE).edit()
                .putInt("modo_partida", mode).putInt("ia", bot)
                .putInt("rapidez", speed).putBoolean("sonido", sound).commit();
        // The constructed object is discarded, and reading goes through getInstance, which must
        // then reflect the values just written.
        new GameSettings(ctx);
        return GameSettings.getInstance();
    }

    @Test
    public void readsBackWhatTheSettingsScreenSaved() {
        GameSettings s = saved(0, 1, 4, false);
        assertTrue(s.isChallengeMode());
        assertEquals(EstrategiaRapidoPro.class.getName(), s.getBotClassName());
        assertEquals(4, s.getSpeed());
        assertFalse(s.isSoundEnabled());

        s = saved(1, 0, 0, true);
        assertFalse(s.isChallengeMode());
        assertEquals(EstrategiaRapidoBasica.class.getName(), s.getBotClassName());
        assertEquals(0, s.getSpeed());
        assertTrue(s.isSoundEnabled());
    }
}
