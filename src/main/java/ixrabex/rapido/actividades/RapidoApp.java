package ixrabex.rapido.actividades;

import android.app.Application;

/**
 * Adds nothing to Application; onCreate only delegates to it.
 */
public class RapidoApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
