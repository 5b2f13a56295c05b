package unnamed;

/**
 * Called before the notification-channel helpers run. Every API those helpers use is in the
 * platform this app targets, so there is nothing to load.
 */
public class AndroidCompat {

	public static void ensureLoaded() {
	}
}
