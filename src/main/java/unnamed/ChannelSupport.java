package unnamed;

import android.app.NotificationManager;
import android.content.Context;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Runs before each notification channel is made: the channels live in the system's
 * NotificationManager, which prepare() looks up once and keeps for later use.
 */
public final class ChannelSupport {

	public static NotificationManager manager;

	public static NotificationManager prepare() {
		if (manager == null) {
			manager = (NotificationManager) Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return manager;
	}
}
