/*
 * Covers the start screen under Robolectric by seeding its init preferences and walking the
 * dialogs it raises in order. A first launch asks for consent. A refusal brings an explanation and
 * a second consent prompt. Then come the news, the other-games dialog or the promotion, depending
 * on the launch count and on whether the news was seen. The buttons stay disabled until consent is
 * given, or until a billing service that never answers has been waited on for three seconds. Each
 * button test then checks the intent or dialog a click produces.
 */
package ixrabex.rapido.actividades;

import static ixrabex.rapido.actividades.GameScreenHelper.idle;
import static ixrabex.rapido.actividades.GameScreenHelper.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ixrabex.rapido.R;

@RunWith(RobolectricTestRunner.class)
public class InicioActivityTest {

    /**
     * Every button of the start screen, checked together by assertButtons.
     */
    private static final int[] BUTTONS = {R.id.boton_jugar, R.id.boton_tut, R.id.boton_novedades,
            R.id.boton_conectar, R.id.boton_privacidad, R.id.boton_sin_anuncios};
    private static final String NO_ADS = "ixrabex.rapido.sin_anuncios";
    /**
     * The link the tests expect the games page to open, both from the promotion and from the
     * other-games image.
     */
    private static final String GAMES_PAGE = "https://example.com/juegos";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstLaunch_consentAccepted_showsNewsThenEnablesButtons() {
        // Confirms the manifest's launcher is this screen, so launch() matches what a device
        // starts.
        assertEquals(InicioActivity.class.getName(),
                app.getPackageManager().resolveActivity(launcher(), 0).activityInfo.name);
        InicioActivity activity = launch();
        AlertDialog consent = latest();
        assertEquals("Tu privacidad", title(consent));
        assertTrue(text(shadowOf(consent).getView()).startsWith("Para jugar gratis"));
        // The buttons stay disabled while consent is pending.
        assertButtons(activity, false);

        // Accepting is the negative button, labelled Aceptar. It stores consent, enables the
        // buttons and opens the news dialog, which marks the news as seen.
        click(consent, AlertDialog.BUTTON_NEGATIVE, "Aceptar");
        AlertDialog news = latest();
        assertEquals("Novedades", title(news));
        assertEquals(app.getString(R.string.mensaje_novedades), text(shadowOf(news).getView()));
        assertButtons(activity, true);
        assertTrue(prefs("init").getBoolean("consentimiento", false));
        assertTrue(prefs("init").getBoolean("novedades_mostradas11", false));
    }

    @Test
    public void silentStore_buttonsWaitThreeSecondsThenEnable() {
        // a Play Store whose billing service is bound but never answers
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ResolveInfo found = new ResolveInfo();
        found.serviceInfo = new ServiceInfo();
        found.serviceInfo.packageName = store.getPackageName();
        found.serviceInfo.name = store.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(
                "com.android.vending.billing.InAppBillingService.BIND").setPackage(store.getPackageName()), found);
        // The binder blocks every call on this latch, so the screen never hears back. The finally
        // block releases it so the blocked thread ends even when an assertion fails.
        CountDownLatch release = new CountDownLatch(1);
        shadowOf(app).setComponentNameAndServiceForBindService(store, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return false;
            }
        });
        try {
            // Consent and seen news are stored, so only the silent store can hold the buttons
            // back.
            returning(0, true);
            InicioActivity activity = launch();
            // At 2.9 s of looper time nothing has been shown, and the wait overlay still covers
            // the screen.
            idle(2900);
            assertNull(ShadowDialog.getLatestDialog());
            assertButtons(activity, false);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_wait).getVisibility());

            // The last 100 ms reach the three-second limit, after which the promotion is shown and
            // the buttons are enabled.
            idle(100);
            assertEquals(app.getString(R.string.mensaje_promocion), shadowOf(latest()).getMessage().toString());
            assertButtons(activity, true);
        } finally {
            release.countDown();
        }
    }

    @Test
    public void consentRefused_explains_thenExitOrAccept() {
        InicioActivity first = launch();
        // Salir on the second consent prompt finishes the screen without storing consent.
        click(refuseAndReadExplanation(), AlertDialog.BUTTON_POSITIVE, "Salir");
        assertTrue(first.isFinishing());
        assertFalse(prefs("init").getBoolean("consentimiento", false));

        // Nothing was stored, so the second launch starts from the consent dialog again.
        InicioActivity second = launch();
        click(refuseAndReadExplanation(), AlertDialog.BUTTON_NEGATIVE, "Aceptar");
        assertTrue(prefs("init").getBoolean("consentimiento", false));
        assertEquals("Novedades", title(latest()));
        assertButtons(second, true);
    }

    @Test
    public void play_opensSettingsWithNoAdsFlag_whileTheStoredCountdownLasts() {
        // a subscription confirmed earlier, one launch left while the store can't be reached
        prefs("RapidoConfigFILE").edit().putInt("val", 1).commit();
        // With val at 1, the first launch still counts as no-ads. The remove-ads button is hidden,
        // and the settings screen gets the extra as true.
        returning(0, true);
        InicioActivity withoutAds = launch();
        assertEquals(View.INVISIBLE, withoutAds.findViewById(R.id.boton_sin_anuncios).getVisibility());
        withoutAds.findViewById(R.id.boton_jugar).performClick();
        Intent settings = shadowOf(withoutAds).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra(NO_ADS, false));

        // The second launch finds the countdown used up, so the button is back and the extra is
        // false.
        InicioActivity withAds = launch();
        assertEquals(View.VISIBLE, withAds.findViewById(R.id.boton_sin_anuncios).getVisibility());
        withAds.findViewById(R.id.boton_jugar).performClick();
        assertFalse(shadowOf(withAds).getNextStartedActivity().getBooleanExtra(NO_ADS, true));
    }

    @Test
    public void share_opensChooserWithShareText() {
        returning(0, true);
        InicioActivity activity = launch();
        activity.findViewById(R.id.boton_conectar).performClick();
        // The share button starts a chooser wrapping a plain-text send intent whose text and
        // subject come from string resources.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Compartir con", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(app.getString(R.string.mensaje_compartir), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(app.getString(R.string.extra_compartir), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void newsAndPrivacy_openTheirDialogs() {
        returning(0, true);
        InicioActivity activity = launch();
        activity.findViewById(R.id.boton_novedades).performClick();
        AlertDialog news = latest();
        assertEquals("Novedades", title(news));
        assertEquals(app.getString(R.string.mensaje_novedades), text(shadowOf(news).getView()));

        // Privacy opens its own dialog, and its Vale button only dismisses it.
        activity.findViewById(R.id.boton_privacidad).performClick();
        AlertDialog privacy = latest();
        assertEquals("Política de privacidad", title(privacy));
        assertTrue(text(shadowOf(privacy).getView()).startsWith("Los anuncios y las estadísticas"));
        click(privacy, AlertDialog.BUTTON_POSITIVE, "Vale");
        assertFalse(privacy.isShowing());
    }

    @Test
    public void removeAds_saysStoreNotAvailable() {
        returning(0, true);
        InicioActivity activity = launch();
        // No billing service is registered in this test, so the button only reports that the store
        // is unavailable.
        activity.findViewById(R.id.boton_sin_anuncios).performClick();
        assertEquals(app.getString(R.string.tienda_no_disponible), shadowOf(latest()).getMessage().toString());
    }

    @Test
    public void tenthLaunch_showsOtherGamesBeforeNews_andItsImageOpensGamesPage() {
        // Nine launches counted beforehand make this the tenth, with the news not yet seen. The
        // other-games dialog must be the only one shown, and the news stays unmarked.
        returning(9, false);
        InicioActivity activity = launch();
        AlertDialog games = latest();
        assertEquals("Más juegos de cartas", title(games));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(prefs("init").getBoolean("novedades_mostradas11", false));

        ((ViewGroup) shadowOf(games).getView()).getChildAt(0).performClick();
        // Clicking the dialog's first child, its image, started this view intent for the games
        // page.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(GAMES_PAGE, page.getDataString());
    }

    @Test
    public void launchWithNewsSeenAndNoOtherGames_showsPromotion() {
        // With no launches counted and the news already seen, the promotion dialog is the one
        // shown.
        returning(0, true);
        InicioActivity activity = launch();
        AlertDialog promotion = latest();
        assertEquals("Más juegos de cartas", title(promotion));
        assertEquals(app.getString(R.string.mensaje_promocion), shadowOf(promotion).getMessage().toString());
        assertEquals("Cancelar", promotion.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(promotion, AlertDialog.BUTTON_POSITIVE, "Ver juegos");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(GAMES_PAGE, page.getDataString());
    }

    // the "No" on the consent dialog, the explanation, and its "Vale": back to a consent dialog
    private AlertDialog refuseAndReadExplanation() {
        // On the consent dialog the refusing No is the positive button, the reverse side from
        // Aceptar.
        click(latest(), AlertDialog.BUTTON_POSITIVE, "No");
        AlertDialog explanation = latest();
        assertEquals("Tu privacidad", title(explanation));
        assertEquals(app.getString(R.string.info_no_consentimiento), shadowOf(explanation).getMessage().toString());
        // Vale closes the explanation and brings back a consent prompt with the same title.
        click(explanation, AlertDialog.BUTTON_NEGATIVE, "Vale");
        AlertDialog again = latest();
        assertEquals("Tu privacidad", title(again));
        return again;
    }

    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    }

    private InicioActivity launch() {
        InicioActivity activity = Robolectric.buildActivity(InicioActivity.class, launcher()).setup().get();
        // Idling once runs the work posted during setup, such as the first dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // a returning player who consented, after the given number of launches
    private void returning(int launches, boolean newsSeen) {
        // sesiones counts the launches before this one; for example, 9 makes the next launch the
        // tenth.
        prefs("init").edit().putBoolean("consentimiento", true).putInt("sesiones", launches)
                .putBoolean("novedades_mostradas11", newsSeen).commit();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static AlertDialog latest() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails at once when the latest dialog has already been dismissed.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which, String label) {
        // The label is checked before the click, so a test fails if the positive and negative
        // buttons were swapped.
        assertEquals(label, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // Follows the first child down until a TextView is found. A view that is neither a
        // TextView nor a ViewGroup makes the cast throw.
        return text(((ViewGroup) view).getChildAt(0));
    }

    private static void assertButtons(InicioActivity activity, boolean enabled) {
        for (int id : BUTTONS) {
            assertEquals(enabled, activity.findViewById(id).isEnabled());
        }
    }
}
