package unnamed;

import android.content.Context;

/**
 * The androidx notification builder under the name the services use.
 */
public class NotificationSupport {

    public static class NotificationBuilder extends androidx.core.app.NotificationCompat.Builder {
        public NotificationBuilder(Context context, String channelId) {
            super(context, channelId);
        }
    }
}
