package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

/**
 * A warning shown once: after it is acknowledged, key is set in the default preferences and the
 * warning is not shown again.
 */
public final class WarningDialog {

    private WarningDialog() {
    }

    public static void showOnce(String message, String key, Activity activity, Runnable onClose) {
        if (activity == null || activity.isFinishing()) return;
        final SharedPreferences prefs = PreferenceStore.getDefault();
        if (prefs.getBoolean(key, false)) {
            if (onClose != null) onClose.run();
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    prefs.edit().putBoolean(key, true).apply();
                    if (onClose != null) onClose.run();
                })
                .show();
    }
}
