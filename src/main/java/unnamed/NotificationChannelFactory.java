package unnamed;

import android.app.NotificationChannel;

/**
 * Makes a notification channel (API 26+); the caller registers it.
 */
public class NotificationChannelFactory {

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
