/*
 * Static permission and connectivity checks. Three of the four helpers read the application
 * instance rather than a passed context.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Permission and connectivity checks.
 */
public class PermissionHelper {

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /** Whether the app may write its files: always under scoped storage, else with the storage permission. */
    public static boolean hasPermissions() {
        // From API 30 onward, no storage permission is checked.
        return Build.VERSION.SDK_INT >= 30
                || checkSelfPermission(Aplicacion.instance, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, meaning off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) Aplicacion.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service, or no active network, counts as not on Wi-Fi.
        if (cm == null || cm.getActiveNetwork() == null) {
            return false;
        }
        // The capabilities can be null if the network drops between the two calls.
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // Only a Wi-Fi transport counts; ethernet or cellular gives false.
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}
