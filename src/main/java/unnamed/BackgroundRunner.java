package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task after the current event, on the main thread (the tasks update preference
 * summaries once a background change was stored).
 */
public final class BackgroundRunner {

    private BackgroundRunner() {
    }

    public static void runInBackground(Context context, Runnable task) {
        new Handler(context != null ? context.getMainLooper() : Looper.getMainLooper()).post(task);
    }
}
