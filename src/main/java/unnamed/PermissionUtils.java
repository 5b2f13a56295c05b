package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obdera.oruxmapsbeta.R;

/**
 * Asking for runtime permissions: with an explanation first when the system says one is due, and
 * after repeated refusals by sending the user to the app's settings page instead.
 */
public class PermissionUtils {

    public static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Storage access: always under scoped storage (API 30+), else the write permission. */
    public static boolean hasStoragePermission(Context context) {
        return Build.VERSION.SDK_INT >= 30 || granted(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasLocationPermission(Context context) {
        return granted(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * True when granted; otherwise asks for it (explaining first with rationaleRes when explain is
     * set or the system wants an explanation) and returns false: the answer comes to the
     * activity's onRequestPermissionsResult with requestCode.
     */
    public static boolean checkPermission(Activity activity, boolean explain, String permission, int rationaleRes, int requestCode) {
        if (granted(activity, permission)) return true;
        requestPermission(activity, permission, requestCode, explain, activity.getString(rationaleRes), false);
        return false;
    }

    /**
     * Asks for a permission. With giveUp the user is sent to the app's settings instead; with
     * explain (or when the system wants it) the message is shown before asking.
     */
    public static void requestPermission(Activity activity, String permission, int requestCode, boolean explain, String message, boolean giveUp) {
        if (giveUp) {
            showSettingsDialog(activity);
            return;
        }
        boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        if ((explain || rationale) && message != null) {
            new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, (d, w) -> ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * Tells the user a permission was refused: with retry, OK asks again; with giveUp, OK opens
     * the app's settings page.
     */
    public static void showDeniedDialog(Activity activity, String permission, int requestCode, boolean retry, String message, boolean giveUp) {
        if (activity.isFinishing()) return;
        if (giveUp) {
            showSettingsDialog(activity);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message != null ? message : activity.getString(R.string.perm_denied_msg));
        if (retry) {
            builder.setPositiveButton(R.string.ok, (d, w) -> ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode))
                    .setNegativeButton(R.string.cancel, null);
        } else {
            builder.setPositiveButton(R.string.ok, null);
        }
        builder.show();
    }

    public static void showSettingsDialog(Activity activity) {
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setMessage(R.string.perm_denied_settings)
                .setPositiveButton(R.string.settings, (d, w) -> activity.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
