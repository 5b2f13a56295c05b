/*
 * Wraps NotificationManagerCompat for one context. from() is shorthand for the constructor, and
 * notify() posts a notification under an id.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Posts notifications through the system's notification manager (the caller checks the
 * notification permission).
 */
public class NotificationHelper {
    public final NotificationManagerCompat manager;

    public NotificationHelper(Context context) {
        this.manager = NotificationManagerCompat.from(context);
    }

    public static NotificationHelper from(Context context) {
        return new NotificationHelper(context);
    }

    /**
     * The lint permission check is silenced here. Posting again with the same id replaces the
     * earlier notification.
     */
    @SuppressLint("MissingPermission")
    public void notify(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
