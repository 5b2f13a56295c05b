package unnamed;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Reloads what the app read from the settings and folders: preferences, type tables and the
 * map list, as after a profile change (Aplicacion.loadAccount(true)).
 */
public final class AppRefresher {

    private AppRefresher() {
    }

    public static void refresh(Aplicacion app) {
        app.loadAccount(true);
    }
}
