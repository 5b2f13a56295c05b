package unnamed;

import android.content.Context;

/** Options of the Mapbox map view. */
public class MapOptions {

	/** One-time setup of the Mapbox SDK for the app. */
	public static class Setup {
		public static boolean initialized;

		public static void init(Context context) {
			initialized = true;
		}
	}
}
