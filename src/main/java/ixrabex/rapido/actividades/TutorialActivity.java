/*
 * Shows a five-page tutorial, each page with a title, a text and an image, paged with the left and
 * right buttons and closed with the home button. Both arrow handlers change the page index and
 * then call cargarPagina. cargarPagina clamps the index, sets which arrows are enabled and redraws
 * the three views from the parallel arrays filled in onCreate. Reaching the last page logs an
 * analytics event once per activity instance.
 */
package ixrabex.rapido.actividades;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import ixrabex.rapido.R;

public class TutorialActivity extends Activity {

    private ImageView imagen;
    private TextView tituloTutorial;
    private TextView textoTutorial;
    private String[] titulos;
    private String[] textos;
    private int[] imagenes;
    private ImageButton boton_izquierda;
    private ImageButton boton_derecha;
    private int pagina;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set on the first arrival at page 4, so going back and forward again does not log a second
     * completion event.
     */
    private boolean notificadoCompleto = false;

    /**
     * Clamps pagina to 0..4 before indexing the arrays, so a click past either end only redraws
     * the edge page. At an edge only the outward button is disabled and the other keeps its
     * earlier state. That is why the middle branch re-enables both: stepping from page 0 to 1
     * turns the left button back on.
     */
    private void cargarPagina() {
        if (pagina <= 0) {
            pagina = 0;
            boton_izquierda.setEnabled(false);
        } else if (pagina >= 4) {
            pagina = 4;
            boton_derecha.setEnabled(false);
            if (!notificadoCompleto) {
                notificadoCompleto = true;
                Bundle param = new Bundle();
                mFirebaseAnalytics.logEvent("tutorial_complete", param);
            }
        } else {
            enableButtons();
        }

        tituloTutorial.setText(titulos[pagina]);
        textoTutorial.setText(textos[pagina]);
        imagen.setImageResource(imagenes[pagina]);

    }

    private void enableButtons() {
        boton_izquierda.setEnabled(true);
        boton_derecha.setEnabled(true);
    }

    private void cerrarTutorial(View v) {
        finish();
    }

    private void paginaAnterior(View v) {
        pagina -= 1;
        cargarPagina();
    }

    private void paginaSiguiente(View v) {
        pagina += 1;
        cargarPagina();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Recuperamos las vistas importantes
        imagen = findViewById(R.id.tutorial_view);
        tituloTutorial = findViewById(R.id.titulo_tutorial);
        textoTutorial = findViewById(R.id.texto_tutorial);

        // The three arrays are indexed together by pagina, so each must hold five entries to match
        // the 0..4 clamp in cargarPagina.
        titulos = new String[5];
        titulos[0] = getResources().getString(R.string.titulo_tutorial_0);
        titulos[1] = getResources().getString(R.string.titulo_tutorial_1);
        titulos[2] = getResources().getString(R.string.titulo_tutorial_2);
        titulos[3] = getResources().getString(R.string.titulo_tutorial_3);
        titulos[4] = getResources().getString(R.string.titulo_tutorial_4);

        textos = new String[5];
        textos[0] = getResources().getString(R.string.texto_tutorial_0);
        textos[1] = getResources().getString(R.string.texto_tutorial_1);
        textos[2] = "";
        textos[3] = "";
        textos[4] = "";

        imagenes = new int[5];
        imagenes[0] = 0;
        imagenes[1] = 0;
        imagenes[2] = R.drawable.tutorial1;
        imagenes[3] = R.drawable.tutorial2;
        imagenes[4] = R.drawable.tutorial3;



        // Configuramos los listeners
        ImageButton boton_casa = findViewById(R.id.boton_casa);
        // Each arrow handler only shifts pagina by one and leaves all bounds handling to
        // cargarPagina.
        boton_casa.setOnClickListener(this::cerrarTutorial);

        boton_izquierda = findViewById(R.id.boton_izquierda);
        boton_izquierda.setOnClickListener(this::paginaAnterior);

        boton_derecha = findViewById(R.id.boton_derecha);
        boton_derecha.setOnClickListener(this::paginaSiguiente);

        //Cargamos la primera página
        pagina = 0;
        // Must run after both arrow buttons are assigned, since cargarPagina disables
        // boton_izquierda on page 0.
        cargarPagina();
    }
}
