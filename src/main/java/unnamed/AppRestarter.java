package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Restarts the app so that settings read only at start take effect.
 */
public final class AppRestarter {

    private AppRestarter() {
    }

    /** Ends the process; the caller has already started the new task. */
    public static void restart() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** Starts the app's launch activity in a new task, then ends the process. */
    public static void restart(Context context) {
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        }
        restart();
    }
}
