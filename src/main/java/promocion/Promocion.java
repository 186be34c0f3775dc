/*
 * Shows an alert that offers to open the games page in whatever app handles a web link. The
 * positive button builds the view intent from a string resource, and the negative one only closes
 * the dialog.
 */
package promocion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import ixrabex.rapido.R;

/**
 * The launch promotion: invites the player to the games page.
 */
public final class Promocion {

    /**
     * No instances are made; only the static mostrar is called.
     */
    private Promocion() {
    }

    public static void mostrar(Activity actividad) {
        new AlertDialog.Builder(actividad)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.titulo_juegos_don_naipe)
                .setMessage(R.string.mensaje_promocion)
                .setPositiveButton(R.string.ver_juegos, (d, i) -> actividad.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(actividad.getString(R.string.url_juegos_don_naipe)))))
                .setNegativeButton(R.string.cancelar, null)
                .show();
    }
}
