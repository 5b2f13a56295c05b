package unnamed;

import android.content.SharedPreferences;

/**
 * The same preference access as PreferenceStore, under the name some callers use.
 */
public final class Prefs extends PreferenceStore {

	private Prefs() {
	}

	public static SharedPreferences open(String name) {
		return getPreferences(name);
	}

	public static SharedPreferences forName(String name) {
		return getPreferences(name);
	}
}
