/*
 * Opens the tutorial from the main screen's button and walks its pages with the arrow buttons,
 * recording each page as a title|text|image string through page. The arrows' enabled states are
 * checked at both ends, a click past the last page must leave it in place, and the home button
 * must finish the activity.
 */
package ixrabex.rapido.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ixrabex.rapido.R;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void fivePages_arrowsDisabledAtEnds_homeCloses() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes both flags at once, before InicioActivity is built and set up.
        app.getSharedPreferences("init", Context.MODE_PRIVATE).edit().putBoolean("consentimiento", true)
                .putBoolean("novedades_mostradas11", true).commit();
        InicioActivity main = Robolectric.buildActivity(InicioActivity.class).setup().get();
        main.findViewById(R.id.boton_tut).performClick();
        // Robolectric only records the start request, so the captured intent is used to build
        // TutorialActivity directly.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), opened.getComponent().getClassName());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, opened).setup().get();
        View left = tutorial.findViewById(R.id.boton_izquierda);
        View right = tutorial.findViewById(R.id.boton_derecha);

        List<String> pages = new ArrayList<>();
        pages.add(page(tutorial));
        assertFalse(left.isEnabled());
        assertTrue(right.isEnabled());
        for (int i = 0; i < 4; i++) {
            right.performClick();
            pages.add(page(tutorial));
        }
        // The first two pages carry text and no image (0). The last three show a drawable with
        // empty text.
        assertEquals(Arrays.asList(
                "Cómo se juega|" + app.getString(R.string.texto_tutorial_0) + "|0",
                "Las jugadas|" + app.getString(R.string.texto_tutorial_1) + "|0",
                "Partida normal||" + R.drawable.tutorial1,
                "Partida clásica||" + R.drawable.tutorial2,
                "Fin de ronda||" + R.drawable.tutorial3), pages);
        assertTrue(left.isEnabled());
        assertFalse(right.isEnabled());
        // Right is disabled on the last page, so this click must not move past it.
        right.performClick();
        assertTrue(page(tutorial).startsWith("Fin de ronda|"));

        for (int i = 0; i < 4; i++) {
            left.performClick();
        }
        assertTrue(page(tutorial).startsWith("Cómo se juega|"));
        assertFalse(left.isEnabled());
        assertTrue(right.isEnabled());

        tutorial.findViewById(R.id.boton_casa).performClick();
        assertTrue(tutorial.isFinishing());
    }

    // title|text|image resource (0 when none)
    private static String page(TutorialActivity tutorial) {
        ImageView image = tutorial.findViewById(R.id.tutorial_view);
        // getCreatedFromResId gives the resource the drawable was loaded from, so a page can be
        // compared with R.drawable ids.
        int imageId = image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
        return ((TextView) tutorial.findViewById(R.id.titulo_tutorial)).getText() + "|"
                + ((TextView) tutorial.findViewById(R.id.texto_tutorial)).getText() + "|" + imageId;
    }
}
