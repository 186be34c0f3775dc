/*
 * Reproduces a first launch under Robolectric and reports what it shows. The launcher activity is
 * found through the package manager and built through its whole setup lifecycle. The main looper
 * then runs for four seconds of simulated time so that delayed dialogs appear. printTexts walks
 * the dialog's and the activity's view trees, and the screen is drawn into a bitmap, with any
 * showing dialog laid on top, before being written as a PNG.
 */
package ixrabex.rapido;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its host does on a first launch: the manifest's launcher activity, then the
 * first seconds of the main looper. Prints what the screen shows and saves it to target/start.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Limiting the intent to the app's own package makes resolveActivity pick this app's
        // launcher entry from the manifest rather than another app's.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        System.out.println("launcher: " + launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        // Posted and delayed work, such as dialogs shown after a wait, runs only as this moves the
        // paused looper's clock on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing is printed; one already dismissed can still be the latest.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog title: " + shadowOf((AlertDialog) dialog).getTitle());
            printTexts((ViewGroup) dialog.getWindow().getDecorView());
        }
        System.out.println("screen:");
        printTexts((ViewGroup) activity.getWindow().getDecorView());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View box = dialog.getWindow().getDecorView();
            // A half-transparent black wash dims the screen. The dialog's window is not part of
            // the activity's view tree, so its box is drawn separately, centred on top.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        // The target directory must already exist relative to the working directory, or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    // every shown text, buttons with whether they are enabled
    private static void printTexts(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // An invisible child is skipped together with everything under it.
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            // Button is tested before TextView because a Button is a TextView; only non-empty
            // plain texts are printed.
            if (child instanceof Button) {
                System.out.println("  button \"" + ((Button) child).getText() + "\" "
                        + (child.isEnabled() ? "enabled" : "disabled"));
            } else if (child instanceof TextView && ((TextView) child).getText().length() > 0) {
                System.out.println("  text \"" + ((TextView) child).getText() + "\"");
            } else if (child instanceof ViewGroup) {
                printTexts((ViewGroup) child);
            }
        }
    }
}
