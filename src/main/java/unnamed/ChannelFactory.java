package unnamed;

import android.app.NotificationChannel;

/** Makes the notification channels that the app registers at start. */
public final class ChannelFactory {

	public static NotificationChannel create(String id, CharSequence name, int importance) {
		return new NotificationChannel(id, name, importance);
	}
}
