// Stand-in for Facebook's SDK initializer (sign-in service; not rebuilt here).
package n2;

import android.app.Application;

public final class AppInitializer {
    private static volatile boolean initialized;

    private AppInitializer() {
    }

    /** Does nothing but remember that it ran. */
    public static void initialize(Application application) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void reset() {
        initialized = false;
    }
}
