package ixrabex.rapido.actividades;

import base.BaseApplication;

/**
 * Adds nothing to BaseApplication; onCreate only delegates to it.
 */
public class RapidoApp extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
