/*
 * Gives the game-screen tests one way to seed state and drive time. settings writes the same
 * preferences the screens read at start, and start builds a screen through setup. idle advances
 * the paused main looper, and drag replays the touch and drag events a drop sends. queued and
 * field reach into private state by reflection, so tests can count pending callbacks and read a
 * screen's fields directly.
 */
package ixrabex.rapido.actividades;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the game-screen tests share: the settings the settings screen saves, a saved game to
 * restore, the main looper's clock, a drag as the system dispatches it, and the screens' fields.
 */
final class GameScreenHelper {

    private GameScreenHelper() {
    }

    // the settings as ConfigActivity saves them: game type, mode (0 challenge, 1 survival), speed 0
    static void settings(int type, int mode, boolean sound) {
        // Speed and bot level are always written as 0, so tests vary only type, mode and sound.
        RuntimeEnvironment.getApplication().getSharedPreferences("RapidoConfigFILE", Context.MODE_PRIVATE).edit()
                .putInt("tipo_partida", type).putInt("modo_partida", mode).putInt("rapidez", 0)
                .putInt("ia", 0).putBoolean("sonido", sound).commit();
    }

    // a game left in progress, as the screen's onStop saves it, to be restored at the next start
    static void savedGame(Class<? extends Activity> screen, String board, boolean challenge, int round) {
        // the file Activity.getPreferences uses: the class name within the package
        RuntimeEnvironment.getApplication().getSharedPreferences("actividades." + screen.getSimpleName(), Context.MODE_PRIVATE).edit()
                .putBoolean("recuperar", true).putString("partida", board).putBoolean("reto", challenge)
                .putInt("num_ronda", round).putInt("nivel_superado", round - 1).commit();
    }

    static <T extends Activity> ActivityController<T> start(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // how many times the task waits in the main looper's queue
    static int queued(Runnable task) {
        int times = 0;
        // Walks the main queue's pending messages through their private mMessages and next links.
        // It counts those whose callback is this very instance, compared by identity; for example,
        // a runnable posted twice counts 2.
        for (Message m = field(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = field(m, "next")) {
            times += m.getCallback() == task ? 1 : 0;
        }
        return times;
    }

    static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Null when no dialog was ever shown or the latest one is already dismissed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Ten milliseconds on the looper let work posted by the click run before the caller
        // checks.
        idle(10);
    }

    // the card is pressed, dropped on target, and every drop listener is told that the drag ended
    static void drag(View table, View card, View target, View... listeners) {
        long now = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The drop reaches the table before the target. DRAG_ENDED then goes to each listener in
        // the order the varargs give them.
        table.dispatchDragEvent(event(DragEvent.ACTION_DROP));
        target.dispatchDragEvent(event(DragEvent.ACTION_DROP));
        for (View listener : listeners) {
            listener.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENDED));
        }
    }

    private static DragEvent event(int action) {
        return DragEvent.obtain(action, 100f, 100f, 0f, 0f, 0, null, null, null, null, null, true);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object screen, String name) {
        try {
            // getDeclaredField looks only at the object's own runtime class, so a field declared
            // in a superclass throws, which surfaces as an AssertionError.
            Field field = screen.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
