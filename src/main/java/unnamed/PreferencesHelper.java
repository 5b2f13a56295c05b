package unnamed;

/**
 * The same preference access as PreferenceStore, under the name some callers use.
 */
public final class PreferencesHelper extends PreferenceStore {

	private PreferencesHelper() {
	}
}
