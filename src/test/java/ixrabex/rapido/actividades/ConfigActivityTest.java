/*
 * Drives the settings screen end to end. Values seeded in its preferences file must appear as
 * spinner and checkbox selections. New selections must be written back when Play is pressed. The
 * game type chosen decides which game activity starts, and the no-ads extra is passed on from the
 * intent that opened the settings screen.
 */
package ixrabex.rapido.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ixrabex.rapido.R;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    private static final String NO_ADS = "ixrabex.rapido.sin_anuncios";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Must be the same file name ConfigActivity reads and writes, or the seeded values are never
     * seen.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("RapidoConfigFILE", Context.MODE_PRIVATE);

    @Test
    public void showsSavedOptions_savesNewOnes_opensGameByType() {
        // commit writes synchronously, so the values are in place before the activity reads them
        // during setup.
        prefs.edit().putInt("tipo_partida", 1).putInt("modo_partida", 1).putInt("rapidez", 4)
                .putInt("ia", 1).putBoolean("sonido", false).commit();
        ConfigActivity settings = open(true);
        assertEquals("Partida clásica", spinner(settings, R.id.partida).getSelectedItem());
        assertEquals("Supervivencia", spinner(settings, R.id.modo).getSelectedItem());
        assertEquals("Muy rápida", spinner(settings, R.id.rapidez).getSelectedItem());
        assertEquals("Bot pro", spinner(settings, R.id.ia).getSelectedItem());
        assertFalse(((CheckBox) settings.findViewById(R.id.sonido)).isChecked());

        spinner(settings, R.id.partida).setSelection(0);
        spinner(settings, R.id.modo).setSelection(0);
        spinner(settings, R.id.rapidez).setSelection(1);
        spinner(settings, R.id.ia).setSelection(0);
        ((CheckBox) settings.findViewById(R.id.sonido)).setChecked(true);
        // Play saves the current selections, starts the game and finishes the settings screen.
        settings.findViewById(R.id.boton_jugar).performClick();
        assertEquals(0, prefs.getInt("tipo_partida", -1));
        assertEquals(0, prefs.getInt("modo_partida", -1));
        assertEquals(1, prefs.getInt("rapidez", -1));
        assertEquals(0, prefs.getInt("ia", -1));
        assertTrue(prefs.getBoolean("sonido", false));
        // getNextStartedActivity hands back the intent the click started, here the normal game
        // screen.
        Intent game = shadowOf(settings).getNextStartedActivity();
        assertEquals(RapidoActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra(NO_ADS, false));
        assertTrue(settings.isFinishing());

        ConfigActivity again = open(false);
        // Index 0 here comes from what the first run just saved, not from a fresh default.
        assertEquals("Partida normal", spinner(again, R.id.partida).getSelectedItem());
        spinner(again, R.id.partida).setSelection(1);
        again.findViewById(R.id.boton_jugar).performClick();
        Intent classic = shadowOf(again).getNextStartedActivity();
        assertEquals(RapidoClasicoActivity.class.getName(), classic.getComponent().getClassName());
        // The default of true means this passes only when the extra is present and false.
        assertFalse(classic.getBooleanExtra(NO_ADS, true));
    }

    // as the main screen's Play button starts it
    private ConfigActivity open(boolean noAds) {
        Intent intent = new Intent(app, ConfigActivity.class).putExtra(NO_ADS, noAds);
        return Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
    }

    private static Spinner spinner(ConfigActivity activity, int id) {
        return activity.findViewById(id);
    }
}
