package ixrabex.rapido.actividades;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;

import ixrabex.rapido.R;

/**
 * Screen that loads the game options from the "RapidoConfigFILE" preferences, lets the user change
 * them, saves them and starts the matching game activity.
 */
public class ConfigActivity extends Activity {

    private Spinner spinner_partida;
    private Spinner spinner_modo;
    private Spinner spinner_rapidez;
    private Spinner spinner_ia;
    private CheckBox checkBox_sonido;
    /**
     * Holds the "ixrabex.rapido.sin_anuncios" extra as received and passes it on unchanged to the
     * game activity.
     */
    private boolean sinAnuncios = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        // Obtenemos el flag de anuncios
        Intent myIntent = getIntent();
        // If the extra is absent, the value is false.
        sinAnuncios = myIntent.getBooleanExtra("ixrabex.rapido.sin_anuncios", false);

        // Spinner 1: Tipo partida
        spinner_partida = findViewById(R.id.partida);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.niveles_partida, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_partida.setAdapter(adapter);

        // Spinner 2: Tipo modo
        spinner_modo = findViewById(R.id.modo);

        ArrayAdapter<CharSequence> adapter_modo = ArrayAdapter.createFromResource(this,
                R.array.niveles_modo, android.R.layout.simple_spinner_item);
        adapter_modo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_modo.setAdapter(adapter_modo);

        // Spinner 3: Rapidez
        spinner_rapidez = findViewById(R.id.rapidez);

        ArrayAdapter<CharSequence> adapter_rapidez = ArrayAdapter.createFromResource(this,
                R.array.niveles_rapidez, android.R.layout.simple_spinner_item);
        adapter_rapidez.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_rapidez.setAdapter(adapter_rapidez);

        // Spinner 4: IA del bot
        spinner_ia = findViewById(R.id.ia);

        ArrayAdapter<CharSequence> adapter_ia = ArrayAdapter.createFromResource(this,
                R.array.niveles_ia, android.R.layout.simple_spinner_item);
        adapter_ia.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_ia.setAdapter(adapter_ia);

        // CheckBox Sonido
        checkBox_sonido = findViewById(R.id.sonido);

        // Opciones por defecto de la configuración de la partida

        // Cargamos el fichero de preferencias "RapidoConfigFILE" (el modo Privado indica que solo puede acceder nuestra aplicación)
        SharedPreferences prefs = getSharedPreferences("RapidoConfigFILE", MODE_PRIVATE);

        // Saved values are spinner positions in the matching array resource, not labels.
        // Reordering or shortening niveles_partida, niveles_modo, niveles_rapidez or niveles_ia
        // changes the meaning of settings already stored.
        int opcion_def = 1; // Opcion de partida por defecto
        int opcion = prefs.getInt("tipo_partida", opcion_def);
        spinner_partida.setSelection(opcion);

        opcion_def = 0; // Opcion de modo por defecto
        opcion = prefs.getInt("modo_partida", opcion_def);
        spinner_modo.setSelection(opcion);

        opcion_def = 2; // Opcion de rapidez por defecto
        opcion = prefs.getInt("rapidez", opcion_def);
        spinner_rapidez.setSelection(opcion);

        opcion_def = 0; // Opcion de ia por defecto
        opcion = prefs.getInt("ia", opcion_def);
        spinner_ia.setSelection(opcion);

        boolean checkbox_opcion_def = true; // On por defecto
        boolean checkbox_opciones = prefs.getBoolean("sonido", checkbox_opcion_def);
        checkBox_sonido.setChecked(checkbox_opciones);

        // Botón empezar
        ImageButton ib = findViewById(R.id.boton_jugar);

        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Guardamos la configuración

                // Cargamos el fichero de preferencias "RapidoConfigFILE"
                // (el modo Privado indica que solo puede acceder nuestra aplicación)
                String fichero_config = "RapidoConfigFILE";

                // Uses the same file name and mode as onCreate. A different name would save to a
                // file that onCreate never reads.
                SharedPreferences prefs = getSharedPreferences(fichero_config, MODE_PRIVATE);

                // Obtenemos el 'editor' para modificar y guardar los valores de configuración
                SharedPreferences.Editor editor = prefs.edit();

                // Guardamos el tipo de partida a la que se jugara
                editor.putInt("tipo_partida", spinner_partida.getSelectedItemPosition());

                // Guardamos el modo de juego de la aplicación
                editor.putInt("modo_partida", spinner_modo.getSelectedItemPosition());

                // Guardamos el tipo de rapidez con el que se jugara
                editor.putInt("rapidez", spinner_rapidez.getSelectedItemPosition());

                // Guardamos el nivel de la IA
                editor.putInt("ia", spinner_ia.getSelectedItemPosition());

                // Guardamos el estado del checkBox Sonido
                editor.putBoolean("sonido", checkBox_sonido.isChecked());

                // Guardamos el cambio
                // (tambien existe el método .commit(), pero no es asincrona)
                editor.apply();

                // Lanzamos la actividad y cerramos
                Intent myIntent;
                // apply() updates the in-memory preferences at once, so this read returns the
                // position saved above. The default 1 matches the one used when loading. Position
                // 0 opens RapidoActivity and any other position opens RapidoClasicoActivity.
                if (prefs.getInt("tipo_partida", 1) == 0) {
                    myIntent = new Intent(ConfigActivity.this, RapidoActivity.class);
                } else {
                    myIntent = new Intent(ConfigActivity.this, RapidoClasicoActivity.class);
                }
                myIntent.putExtra("ixrabex.rapido.sin_anuncios", sinAnuncios);
                ConfigActivity.this.startActivity(myIntent);
                // Finishing removes this screen from the back stack, so leaving the game does not
                // come back here.
                finish();
            }
        });
    }
}
