package unnamed;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens another installed app by its package name.
 */
public final class AppLauncher {

    private AppLauncher() {
    }

    /** Returns false when the app is not installed or has no launcher activity. */
    public static boolean launchApp(Activity activity, String packageName) {
        if (activity == null) return false;
        Intent i = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (i == null) return false;
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
        return true;
    }
}
