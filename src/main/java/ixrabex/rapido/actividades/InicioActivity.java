/*
 * Runs the home screen: it counts sessions, schedules reminder alarms, starts ad initialization
 * and a billing connection that works out whether the no-ads subscription is active. While the
 * purchase state is unresolved or the post-consent popup step is still pending, every button is
 * disabled and a waiting screen is shown. Billing callbacks end in recibirEstadoCompra, which
 * posts ponerSiguienteEvento. That step first demands stored consent through a chain of dialogs,
 * then shows at most one popup and enables the buttons. The shared flag quitarAnuncios gates ad
 * preloading, the interstitial shown before starting the game, and the no-ads button.
 */
package ixrabex.rapido.actividades;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import ixrabex.rapido.R;
import ixrabex.rapido.util.PlanNotificacionService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import promocion.Promocion;

/**
 * Serves as the click listener for every button in idsBotones.
 */
public class InicioActivity extends Activity implements View.OnClickListener {

    /**
     * Holds a loaded interstitial until it is shown; both full-screen callbacks null it, so the
     * next precargarAnuncio loads a fresh one.
     */
    private InterstitialAd anuncioIntersticial;
    /**
     * Created in onCreate and closed in onDestroy; used by the connection listener, by
     * procesarCompras for acknowledgements and by the no-ads button to launch the purchase flow.
     */
    private BillingClient clienteFacturacion;
    /**
     * Built in onCreate on the main thread, so runnables posted from billing callbacks update
     * views there; ponerSiguienteEvento and onStop clear everything pending on it.
     */
    private Handler manejadorEventos;
    /**
     * Set only when a queried detail matches the subscription id; while it is null, the no-ads
     * button reports the store as unavailable instead of launching a purchase.
     */
    private com.android.billingclient.api.SkuDetails infoSuscripcion;
    private FirebaseAnalytics rastreoEstadisticas;

    /**
     * recibirNovedades is true until the news dialog has been stored as shown; sincronizarEstado
     * is true until the purchase state is resolved; buscarPromocion marks the one-time popup step
     * as still pending; mostrarJuegos is true in every tenth session;
     * mostrarInformacionConsentimiento stops the consent dialog from being shown twice by one
     * activity instance.
     */
    private boolean recibirNovedades,sincronizarEstado,buscarPromocion,mostrarJuegos,quitarAnuncios,tiendaDisponible,mostrarInformacionConsentimiento;
    /**
     * Set in the MobileAds initialization callback; precargarAnuncio does nothing until then.
     */
    private boolean anuncioInicializado;
    /**
     * Time of the last successful load, used to replace an interstitial older than 30 minutes.
     */
    private Date horaAnuncioCargado;
    /**
     * Session count including the current one, read from and stored back to the "sesiones"
     * preference.
     */
    private int numeroEjecuciones;

    /**
     * These views get their click listener together and are disabled or enabled together by
     * actualizarControles.
     */
    private static final int[] idsBotones = new int[] {
            R.id.boton_sin_anuncios,
            R.id.boton_jugar,
            R.id.boton_conectar,
            R.id.boton_novedades,
            R.id.boton_tut,
            R.id.boton_privacidad,
    };

    /**
     * Runs after the activity resumes, either directly or delayed, or when posted by
     * recibirEstadoCompra. Clearing the handler first drops a pending delayed call, so the step
     * does not run again from a stale post.
     */
    private void ponerSiguienteEvento(){
        manejadorEventos.removeCallbacksAndMessages(null);
        SharedPreferences preferencias = getSharedPreferences("init", MODE_PRIVATE);
        // Without stored consent nothing else proceeds. The buttons stay disabled until
        // guardarConsentimiento or registrarConsentimiento saves the flag and calls this method
        // again.
        if (!preferencias.getBoolean("consentimiento",false)) {
            // Keeps a second consent dialog from stacking on the first when onResume calls this
            // method again.
            if (!isFinishing() && !mostrarInformacionConsentimiento) {
                // The parent only supplies layout parameters for inflation; false leaves the
                // inflated view detached so the dialog can own it.
                ViewGroup contenedor = (ViewGroup) findViewById(R.id.boton_jugar).getParent();
                View v = LayoutInflater.from(getBaseContext()).inflate(R.layout.layout_dar_consentimiento, contenedor, false);
                ((TextView) v.findViewById(R.id.enlace_privacidad)).setMovementMethod(LinkMovementMethod.getInstance());
                String titulo = getResources().getString(R.string.tit_dar_consentimiento);
                AlertDialog cuadroDialogo = new AlertDialog.Builder(this).setTitle(titulo)
                        .setView(v)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setPositiveButton(R.string.no, (d, i) -> mostrarInfoNoConsentimiento(titulo,contenedor,d,i))
                        .setNegativeButton(R.string.aceptar,(d,i) -> guardarConsentimiento(d,i))
                        .create();
                cuadroDialogo.show();
                mostrarInformacionConsentimiento = true;
            }
        } else {
                // If billing has not answered yet, the stored countdown decides the no-ads state.
                // precarga is false here, so recibirEstadoCompra does not post this method again.
                if (sincronizarEstado)
                    recibirEstadoCompra(true, false);

                // At most one popup per activity instance, in this priority: other games, then
                // news, then Promocion.mostrar. The flag is cleared first so later calls skip this
                // block. If the activity is finishing, the flag stays set and the buttons stay
                // disabled.
                if (buscarPromocion && !isFinishing()) {
                    buscarPromocion = false;
                    if (mostrarJuegos) {
                        mostrarOtrosJuegos();
                    } else if (recibirNovedades) {
                        mostrarNuevasCaracteristicas();
                    } else Promocion.mostrar(this);
                }
                // Clearing this, after buscarPromocion was cleared above, lets actualizarControles
                // enable the buttons.
                sincronizarEstado = false;
            actualizarControles();
        }
    }

    /**
     * Purchase listener that receives the result of launchBillingFlow. Response code 0 is the
     * library's OK code and purchase state 1 is PURCHASED. A matching unacknowledged purchase is
     * acknowledged first and finished in confirmarProcesoCompra; an acknowledged one removes ads
     * at once. Code 1 (user cancelled) shows nothing; any other failure shows the
     * store-unavailable message.
     */
    private void procesarCompras(BillingResult resultadoCompra, List<Purchase> compras){
        // procesar resultado de la compra

        if (resultadoCompra.getResponseCode() == 0 && compras != null) {
            for (Purchase compra : compras) {
                if ( compra.getPurchaseState() == 1) {
                    for (String producto : compra.getSkus()) {
                        if (producto.equals("rapido.ixrabex.subs.quitar_anuncios")) {
                            if (!compra.isAcknowledged()) {
                                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().
                                        setPurchaseToken(compra.getPurchaseToken()).
                                        build();
                                clienteFacturacion.acknowledgePurchase(params, resultado -> confirmarProcesoCompra(resultado));
                            } else {
                                quitarAnuncios = true;
                                // Posted so the view update runs through the main-thread handler.
                                manejadorEventos.post(() -> actualizarControles());
                            }
                        }
                    }
                }
            }
        } else if ((resultadoCompra.getResponseCode() != 1) && !isFinishing()) {
            new AlertDialog.Builder(this).setMessage(R.string.tienda_no_disponible)
                                         .setNeutralButton(android.R.string.ok, null).show();
        }
    }


    /**
     * Acknowledgement callback from procesarCompras. It sets the no-ads flag without reading the
     * result code, then refreshes the buttons through the handler.
     */
    private void confirmarProcesoCompra(BillingResult resultado){
        // la compra fue confirmada

        quitarAnuncios = true;
        manejadorEventos.post(()-> actualizarControles());
    }

    /**
     * Opens the games URL from resources with an ACTION_VIEW intent.
     */
    private void abrirSitioJuegos(View v){
        // ir al sitio de juegos

        Intent intento = new Intent(Intent.ACTION_VIEW);
        intento.setData(Uri.parse(getResources().getString(R.string.url_juegos_don_naipe)));
        startActivity(intento);
    }

    /**
     * Reached from ponerSiguienteEvento in every tenth session. Clearing mostrarJuegos keeps the
     * dialog from appearing twice in the same instance. Tapping the image inside the scroll view
     * opens the games site.
     */
    private void mostrarOtrosJuegos() {
        if(!isFinishing()) {
            mostrarJuegos = false;
            ImageView pantallaJuegos = new ImageView(this);
            pantallaJuegos.setImageResource(R.drawable.otros_juegos);
            pantallaJuegos.setOnClickListener( v -> abrirSitioJuegos(v) );
            ScrollView vistaScroll = new ScrollView(this);
            vistaScroll.addView(pantallaJuegos);

            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.titulo_juegos_don_naipe)
                    .setView(vistaScroll)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }

    }

    private static void cancelarNuevasCaracteristicas(DialogInterface dialog, int which) {
    }


    /**
     * Reached from ponerSiguienteEvento until the news has been shown once, and from the news
     * button at any time. Storing "novedades_mostradas11" stops onCreate from setting
     * recibirNovedades in later sessions.
     */
    private void mostrarNuevasCaracteristicas() {
        if(!isFinishing()) {
            ScrollView scrollNovedades = new ScrollView(this);
            TextView texto = new TextView(this);
            texto.setText(getResources().getString(R.string.mensaje_novedades));
            // Padding is given in pixels, not density-independent units.
            texto.setPadding(25, 0, 25, 0);
            scrollNovedades.addView(texto);
            new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.titulo_novedades))
                    .setView(scrollNovedades)
                    .setPositiveButton(R.string.ok, (d,i) -> cancelarNuevasCaracteristicas(d,i))
                    .create().show();
            recibirNovedades = false;
            SharedPreferences pref = getSharedPreferences("init", MODE_PRIVATE);
            pref.edit().putBoolean("novedades_mostradas11", true).apply();
        }
    }





    /**
     * Second step of a refusal: a dialog that cannot be cancelled explains the refusal, and its
     * only button leads to mostrarDialogoConsentimiento. The title and parent view are passed
     * along to be reused there.
     */
    private void mostrarInfoNoConsentimiento(String titulo, ViewGroup padreVista,DialogInterface dialogo, int envio){
        String info = getResources().getString(R.string.info_no_consentimiento);
        AlertDialog noConsentimiento = new AlertDialog.Builder(this).setTitle(titulo)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(info)
                .setCancelable(false)
                .setNegativeButton(R.string.ok, (d, e) -> mostrarDialogoConsentimiento(titulo,padreVista,d,e))
                .create();
        noConsentimiento.show();
    }

    /**
     * Acceptance from the first consent dialog. After the flag is saved, the rerun of
     * ponerSiguienteEvento takes the consent branch.
     */
    private void guardarConsentimiento(DialogInterface dialogo, int envio){
        SharedPreferences preferencias = getSharedPreferences("init", MODE_PRIVATE);
        preferencias.edit().putBoolean("consentimiento",true).apply();
        ponerSiguienteEvento();
    }

    // consentimiento aceptado tras haberlo rechazado una vez; se registra en estadísticas
    private void registrarConsentimiento(DialogInterface dialogo, int envio){
        // Stores the same "consentimiento" key as guardarConsentimiento; only the analytics event
        // differs.
        SharedPreferences preferencias = getSharedPreferences("init", MODE_PRIVATE);
        preferencias.edit().putBoolean("consentimiento",true).apply();
        rastreoEstadisticas.logEvent("consentimiento", null);
        ponerSiguienteEvento();
    }

    /**
     * Last consent prompt after a refusal. It cannot be cancelled, so the user must pick exit,
     * which finishes the activity, or accept, which goes to registrarConsentimiento.
     */
    private void mostrarDialogoConsentimiento(String titulo, ViewGroup padreVista, DialogInterface dialogo, int envio){
        View v = LayoutInflater.from(getBaseContext()).inflate(R.layout.layout_dar_consentimiento,padreVista,false);
        ((TextView)v.findViewById(R.id.enlace_privacidad)).setMovementMethod(LinkMovementMethod.getInstance());
        AlertDialog cuadroDialogo = new AlertDialog.Builder(this).setTitle(titulo)
                .setView(v)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton(R.string.salir, (d,i) -> salirApp(d,i))
                .setNegativeButton(R.string.aceptar,(d,i) -> registrarConsentimiento(d,i))
                .create();
        cuadroDialogo.show();
    }

    private void salirApp(DialogInterface d, int i ){
        finish();
    }

    private static void ocultarPoliticaPrivacidad(DialogInterface d ,int i){}


    /**
     * Initialization status is ignored. Completion alone marks ads as ready and starts the first
     * preload.
     */
    private void controladorAnuncio(InitializationStatus estadoInicializacion) {
        anuncioInicializado = true;
        precargarAnuncio();
    }

    /**
     * Shows the loaded interstitial before starting the activity, or starts it directly when ads
     * are removed or none is loaded. Both the dismiss and the fail-to-show callbacks clear the ad
     * and start the intent, so the activity starts either way.
     */
    private void lanzarActividad(Intent intento){
        if(quitarAnuncios || anuncioIntersticial == null) {
            startActivity(intento);
            return;
        }
        anuncioIntersticial.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                anuncioIntersticial = null;
                startActivity(intento);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                anuncioIntersticial = null;
                startActivity(intento);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // A stored show time in milliseconds; deboMostrarAnuncio uses it to space
                // interstitials at least 50 seconds apart.
                SharedPreferences pref = getSharedPreferences("RapidoConfigFILE", MODE_PRIVATE);
                pref.edit().putLong("timestamp_anuncio",new Date().getTime()).apply();
            }
        });
        anuncioIntersticial.show(this);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views must exist before the loop below looks up the buttons by id.
        setContentView(R.layout.activity_inicio);

        // Obtiene la instancia de Firebase
        rastreoEstadisticas = FirebaseAnalytics.getInstance(this);

        manejadorEventos = new Handler();

        for(int id : idsBotones) findViewById(id).setOnClickListener(this);

        // controladorAnuncio runs when initialization completes, after which preloading is
        // allowed.
        MobileAds.initialize(this,(status) -> controladorAnuncio(status));

        SharedPreferences pref = getSharedPreferences("init", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // comprobar si han de mostrarse novedades
        if(!pref.getBoolean("novedades_mostradas11",false)){
            recibirNovedades = true;
        }

        // aumentar contador de sesiones

        numeroEjecuciones = pref.getInt("sesiones", 0) + 1;
        // Example: a stored count of 9 gives numeroEjecuciones 10, which is divisible by 10, so
        // this session shows the other-games dialog.
        editor.putInt("sesiones", numeroEjecuciones);
        editor.apply();

        // comprobar si han de mostrarse otros juegos

        if (numeroEjecuciones % 10 == 0)
            mostrarJuegos = true;

        // Alarms are scheduled only on API 23 and above, and again on every launch.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            planificarNotificaciones();

        // Both flags start true, so this call disables the buttons and shows the waiting screen
        // until billing resolves and ponerSiguienteEvento has run.
        buscarPromocion = true;
        sincronizarEstado = true;
        actualizarControles();



        // Receives purchase results from launchBillingFlow; connection-time checks use the
        // listener below.
        PurchasesUpdatedListener listener = (resultado,compras) -> procesarCompras(resultado,compras);
        clienteFacturacion = BillingClient.newBuilder(this).setListener(listener).enablePendingPurchases().build();

        // The chain runs onBillingSetupFinished, then querySkuDetailsAsync, then
        // manejarDetallesSuscripcion, then queryPurchasesAsync, then manejarEventosCompras, and
        // possibly an acknowledgement into manejarConfirmacionCompras. Each branch ends in one
        // recibirEstadoCompra call: with false for a definite store answer, or true to fall back
        // on the stored countdown.
        clienteFacturacion.startConnection(
                new BillingClientStateListener(){

                    // The first purchased item carrying the subscription id decides the outcome.
                    // An unacknowledged one is acknowledged and its result handled in
                    // manejarConfirmacionCompras.
                    private void manejarEventosCompras(BillingResult resultado, List<Purchase> compras){
                        if (resultado.getResponseCode() == 0) {
                            for (Purchase purchase : compras) {
                                if (purchase.getPurchaseState() == 1) {
                                    for (String producto : purchase.getSkus()) {
                                        if (producto.equals("rapido.ixrabex.subs.quitar_anuncios")) {
                                            if (!purchase.isAcknowledged()) {
                                                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().
                                                        setPurchaseToken(purchase.getPurchaseToken()).
                                                        build();
                                                clienteFacturacion.acknowledgePurchase(params, (resp)-> manejarConfirmacionCompras(resp) );
                                                // Returning here leaves the single
                                                // recibirEstadoCompra call to
                                                // manejarConfirmacionCompras.
                                                return;
                                            }
                                            quitarAnuncios = true;
                                            tiendaDisponible = true;
                                            recibirEstadoCompra(false,true);
                                            return;
                                        }
                                    }
                                }
                            }
                            // No active subscription was found. With quitarAnuncios false,
                            // recibirEstadoCompra(false, true) removes the stored countdown.
                            tiendaDisponible = true;
                            recibirEstadoCompra(false,true);
                        } else {
                            // A failed purchase query falls back on the countdown.
                            tiendaDisponible = false;
                            recibirEstadoCompra(true,true);
                        }
                    }

                    // Only an OK acknowledgement removes ads with a fresh countdown; any failure
                    // falls back on the stored one.
                    private void manejarConfirmacionCompras(BillingResult resp){
                        if (resp.getResponseCode() == 0) {
                            quitarAnuncios = true;
                            tiendaDisponible = true;
                            recibirEstadoCompra(false,true);
                        } else {
                            tiendaDisponible = false;
                            recibirEstadoCompra(true,true);
                        }
                    }


                    // Purchases are queried only if the details include the subscription id. A
                    // failed query, a null list or a missing id all reach the failure lines below.
                    private void manejarDetallesSuscripcion(BillingResult resultado, List<SkuDetails> detalles){
                        if (resultado.getResponseCode() == 0) {
                            infoSuscripcion = null;
                            if(detalles != null) {
                                for (SkuDetails detalle : detalles) {
                                    if(detalle.getSku().equals("rapido.ixrabex.subs.quitar_anuncios") ){
                                        infoSuscripcion = detalle;
                                        break;
                                    }
                                }
                            }
                            if(infoSuscripcion != null) {
                                clienteFacturacion.queryPurchasesAsync("subs", (clientResult, purchases) -> manejarEventosCompras(clientResult,purchases));
                                return;
                            }
                        }
                            // Reached on an error code or when no detail matched the id.
                            tiendaDisponible = false;
                            recibirEstadoCompra(true,true);
                    }


                    @Override
                    public void onBillingSetupFinished(BillingResult resultado) {
                        if (resultado.getResponseCode() == 0) {

                            //Recibir la lista de productos disponibles
                            List<String> skuList = new ArrayList<>();
                            skuList.add("rapido.ixrabex.subs.quitar_anuncios");
                            SkuDetailsParams.Builder params =
                                    SkuDetailsParams.newBuilder();
                            params.setSkusList(skuList).setType("subs");
                            clienteFacturacion.querySkuDetailsAsync(params.build(),
                                    (result, skuDetailsList) -> manejarDetallesSuscripcion(result, skuDetailsList));

                        }
                        else{
                            tiendaDisponible = false;
                            recibirEstadoCompra(true,true);
                        }
                    }

                    // Only marks the store as unavailable; nothing here reconnects, so the no-ads
                    // button then shows the unavailable message.
                    @Override
                    public void onBillingServiceDisconnected() {
                        tiendaDisponible = false;
                    }
                }
        );
    }




    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Closes the billing connection opened in onCreate.
        clienteFacturacion.endConnection();
    }

    /**
     * On every resume the method refreshes the ad and the buttons. While the sync is pending it
     * waits 3000 ms so billing can answer first; an earlier answer posts ponerSiguienteEvento,
     * which removes this delayed call. If the delay expires first, the stored countdown is used,
     * and a later billing answer posts the step again with buscarPromocion already false, so no
     * popup repeats.
     */
    @Override
    protected void onResume() {
        super.onResume();
        precargarAnuncio();
        actualizarControles();
        if(sincronizarEstado)
            manejadorEventos.postDelayed(() -> ponerSiguienteEvento(), 3000);
        else ponerSiguienteEvento();
    }


    /**
     * Either pending flag keeps every button disabled behind the waiting screen. Otherwise all
     * buttons are enabled, and the no-ads button is hidden once ads are removed.
     */
    private void actualizarControles() {
        if (sincronizarEstado || buscarPromocion) {
            findViewById(R.id.screen_wait).setVisibility(View.VISIBLE);
            for(int id : idsBotones)
                findViewById(id).setEnabled(false);
        }
        else {
            for(int id : idsBotones)
                findViewById(id).setEnabled(true);
            findViewById(R.id.screen_wait).setVisibility(View.INVISIBLE);
            if(quitarAnuncios) {
                View vistaAnuncios = findViewById(R.id.boton_sin_anuncios);
                // Disabled again because the loop above has just enabled it.
                vistaAnuncios.setEnabled(false);
                vistaAnuncios.setVisibility(View.INVISIBLE);
            } else findViewById(R.id.boton_sin_anuncios).setVisibility(View.VISIBLE);

        }
    }


    /**
     * Keeps an ad loaded less than 1800000 ms (30 minutes) ago and starts a new load otherwise.
     * Example: an ad loaded 20 minutes ago is kept, while one loaded 31 minutes ago is replaced.
     */
    private void precargarAnuncio(){
        if(!anuncioInicializado || quitarAnuncios)
            return;
        if(anuncioIntersticial != null &&
                 ((new Date().getTime()) - horaAnuncioCargado.getTime()) <= 1800000 ) return;

        AdRequest solicitud = new AdRequest.Builder().build();
        // The ad unit id comes from a string resource.
        String idAnuncio = (String)getResources().getText(R.string.ad_inicio_int_unit_id);

        InterstitialAd.load(this,idAnuncio,solicitud,
                            new InterstitialAdLoadCallback() {
                                @Override
                                public void onAdLoaded(InterstitialAd anuncioCargado) {
                                    anuncioIntersticial = anuncioCargado;
                                    horaAnuncioCargado = new Date();
                                }
                                @Override
                                public void onAdFailedToLoad(LoadAdError adError) {
                                    // Ha ocurrido un error
                                    anuncioIntersticial = null;
                                }
                            });
    }


    /**
     * Dropping pending callbacks keeps a delayed ponerSiguienteEvento from running while stopped;
     * onResume schedules it again.
     */
    @Override
    public void onStop(){
        super.onStop();
        actualizarControles();
        manejadorEventos.removeCallbacksAndMessages(null);
    }

    /**
     * Returns false with ads removed or within 50000 ms of the last shown ad. Otherwise the chance
     * rises with sessions: above 100, nextInt(4) > 0 gives 3 in 4; above 50, 2 in 3; above 20, 1
     * in 2; 20 or fewer keeps -1, so never. Example: session 60 with the last ad two minutes ago
     * shows an ad when nextInt(3) returns 1 or 2.
     */
    private boolean deboMostrarAnuncio(){
        if(quitarAnuncios) return false;
        if (((new Date().getTime() - getSharedPreferences("RapidoConfigFILE", MODE_PRIVATE)
                .getLong("timestamp_anuncio", 0)) > 50000)) {
            int cuentaPendientes = -1;
            if (numeroEjecuciones > 100)
                cuentaPendientes = new Random().nextInt(4);
            else if (numeroEjecuciones > 50)
                cuentaPendientes = new Random().nextInt(3);
            else if (numeroEjecuciones > 20)
                cuentaPendientes = new Random().nextInt(2);
            return (cuentaPendientes > 0);
        }
        return false;
    }

    @Override
    public void onClick(View vista){
        switch(vista.getId()){

            case R.id.boton_jugar:
                Intent intento = new Intent(this,ConfigActivity.class );
                // Tells ConfigActivity whether ads are removed.
                intento.putExtra("ixrabex.rapido.sin_anuncios",quitarAnuncios);
                if (deboMostrarAnuncio())
                    lanzarActividad(intento);
                else
                    startActivity(intento);
                break;

            case R.id.boton_tut:
                Intent intento2 = new Intent(this,TutorialActivity.class);
                startActivity(intento2);
                break;

            case R.id.boton_conectar:

                // Plain-text share sent through a system chooser with a title from resources.
                Intent compartir = new Intent(Intent.ACTION_SEND);
                compartir.setType("text/plain");

                compartir.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.extra_compartir));
                compartir.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.mensaje_compartir));

                Intent intentoCompartir = Intent.createChooser(compartir,getResources().getString(R.string.titulo_compartir) );
                startActivity(intentoCompartir);
                break;


            case R.id.boton_novedades:
                mostrarNuevasCaracteristicas();
                break;

            case R.id.boton_sin_anuncios:

                // A purchase needs a live connection and the subscription details loaded by
                // manejarDetallesSuscripcion.
                if (!tiendaDisponible || infoSuscripcion == null) {
                    if (!isFinishing()) {
                        new AlertDialog.Builder(this).setMessage(R.string.tienda_no_disponible)
                                                     .setNeutralButton(android.R.string.ok, null).show();
                    }
                    return;
                }
                // Checks support for subscriptions; any code other than 0 (OK) shows the
                // unsupported message.
                if (clienteFacturacion.isFeatureSupported("subscriptions").getResponseCode() != 0) {
                    if (!isFinishing()) {
                        new AlertDialog.Builder(this).setMessage(R.string.subscripcion_no_disponible)
                                                     .setNeutralButton(android.R.string.ok, null).show();
                    }
                    return;
                }
                BillingFlowParams infoCompra = BillingFlowParams.newBuilder()
                                              .setSkuDetails(infoSuscripcion)
                                              .build();
                // The outcome arrives in procesarCompras through the client's purchase listener.
                clienteFacturacion.launchBillingFlow(this, infoCompra);
                break;

            case R.id.boton_privacidad:
                // Privacy dialog that cannot be cancelled; its OK button closes it through the
                // dialog's own dismissal, because the handler it calls is empty.
                ViewGroup padreVista = (ViewGroup)findViewById(R.id.boton_jugar).getParent();
                View v = LayoutInflater.from(getBaseContext()).inflate(R.layout.layout_ver_politica,padreVista,false);
                ((TextView)v.findViewById(R.id.enlace_privacidad)).setMovementMethod(LinkMovementMethod.getInstance());
                String titulo = getResources().getString(R.string.tit_politica);
                if(!isFinishing()){
                    AlertDialog cuadroDialogo = new AlertDialog.Builder(this).setTitle(titulo)
                            .setView(v)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, (d, i) -> ocultarPoliticaPrivacidad(d,i))
                            .create();
                    cuadroDialogo.show();
                }
                break;

                default:
                break;
        }

    }

    /**
     * When actualizar is false the store gave a definite answer: an active subscription stores the
     * countdown 4, otherwise the key is removed. When actualizar is true there was no answer: a
     * stored value from 1 to 4 keeps ads removed and is decremented, and anything else turns ads
     * back on. Example: after a confirmed purchase, four sessions without an answer read 4, 3, 2,
     * 1 and stay ad-free; the fifth reads 0 and shows ads. With precarga true the sync ends and
     * the next step is posted.
     */
    private void recibirEstadoCompra(boolean actualizar, boolean precarga) {

        SharedPreferences pref = getSharedPreferences("RapidoConfigFILE", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (!actualizar) {
            if (quitarAnuncios) editor.putInt("val", 4);
            else editor.remove("val");
        }else{
            // sin respuesta válida de la tienda se mantiene la suscripción unas sesiones más
            int cuentaAtras = pref.getInt("val", -1);
            if ((cuentaAtras > 0) && (cuentaAtras < 5)) {
                quitarAnuncios = true;
                editor.putInt("val", cuentaAtras - 1);
            } else {
                quitarAnuncios = false;
                editor.remove("val");
            }
        }
        editor.apply();

        if(precarga) {
            sincronizarEstado = false;
            manejadorEventos.post(() -> ponerSiguienteEvento());
        }
    }

    /**
     * Base request code; alarm i uses this plus i for both its PendingIntent and its notification
     * id.
     */
    private static final int CODIGO_NOTIFICACION_ALARMA = 0;

    /**
     * Cancels all shown notifications, then sets 20 alarms at cumulative random gaps of 5 to 10
     * days. Example: gaps of 7, 5 and 10 put the first three on days 7, 12 and 22. Each alarm
     * fires at hour 14, keeping the current minutes and seconds.
     */
    private void planificarNotificaciones(){
        NotificationManager managerNotificaciones = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        managerNotificaciones.cancelAll();
        Random generador = new Random();
        int sumaDias = 0;
        for(int i = 0 ; i < 20 ; i++){
            sumaDias += 5 + generador.nextInt(6);
            // establecer fecha de alarma
            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            Intent intentoServicio = new Intent(getApplicationContext(), PlanNotificacionService.class);
            intentoServicio.putExtra("ixrabex.rapido.notificationId",CODIGO_NOTIFICACION_ALARMA+i);
            // Distinct request codes keep the 20 PendingIntents from matching one another. Reusing
            // the same codes on each launch makes every new alarm replace the one set for the same
            // code before.
            PendingIntent intentoPendiente = PendingIntent.getService(getApplicationContext(), CODIGO_NOTIFICACION_ALARMA + i, intentoServicio, PendingIntent.FLAG_IMMUTABLE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.DAY_OF_YEAR, sumaDias );
            calendar.set(Calendar.HOUR_OF_DAY, 14);
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intentoPendiente);
        }
    }

}
