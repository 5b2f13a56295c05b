package unnamed;

import android.content.SharedPreferences;

/**
 * Settings of the external live-tracking services (OkMap, GpsGate, Traccar, GPSies,
 * MapMyTracks) that AppPreferencesLoader enables. Each service reads its own keys when it
 * starts; configure only keeps the preferences they read from.
 */
public final class ExternalServices {

    private static SharedPreferences preferences;

    private ExternalServices() {
    }

    /** prefs null: the current profile's preferences. */
    public static void configure(SharedPreferences prefs) {
        preferences = prefs != null ? prefs : PreferenceStore.getPreferences();
    }
}
