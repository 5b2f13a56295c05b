package unnamed;

import android.content.SharedPreferences;

/**
 * The dashboard's settings, kept from the preferences the display settings were loaded from
 * (AppPreferencesLoader.loadDisplayPreferences).
 */
public final class DashboardSettings {

    private static SharedPreferences preferences;

    private DashboardSettings() {
    }

    public static void load(SharedPreferences prefs) {
        preferences = prefs;
    }
}
