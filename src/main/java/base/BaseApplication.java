package base;

import android.app.Application;

/**
 * The application class the game's own application builds on.
 */
public class BaseApplication extends Application {
}
