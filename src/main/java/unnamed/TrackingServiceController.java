/*
 * Asks the package manager for each edition of the SOS app and reports to a callback whether
 * either is installed and whether the pro one is.
 */
package unnamed;

import android.content.pm.PackageManager;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Checks the companion SOS app (com.obdera.oruxsos, or its pro edition).
 */
public final class TrackingServiceController {

    public interface SosCheck {
        void onResult(boolean installed, boolean pro);
    }

    private TrackingServiceController() {
    }

    /**
     * Calls back at once, on the caller's thread.
     */
    public static void checkSosInstalled(SosCheck callback) {
        boolean pro = isInstalled("com.obdera.oruxsospro");
        // When pro is found, the plain package is not queried, so installed is then always true.
        boolean installed = pro || isInstalled("com.obdera.oruxsos");
        callback.onResult(installed, pro);
    }

    private static boolean isInstalled(String pkg) {
        try {
            // A missing package throws NameNotFoundException, which becomes false.
            Aplicacion.instance.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
