package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Static access to the app's SharedPreferences files. The settings live in
 * "om_default_preferences" (the file the settings screens write, see
 * FragmentPreferencesAbstract); a settings profile is another file, named by
 * config.placeholder. A null, empty or "default" name means the default file.
 */
public class PreferenceStore {

	public static final String DEFAULT_NAME = "om_default_preferences";

	protected PreferenceStore() {
	}

	/** The file name a profile name stands for. */
	public static String resolve(String name) {
		if (name == null || name.isEmpty() || name.equals("default")) {
			return DEFAULT_NAME;
		}
		return name;
	}

	public static String defaultPrefsName() {
		return DEFAULT_NAME;
	}

	public static String getDefaultName() {
		return DEFAULT_NAME;
	}

	// the default file

	public static SharedPreferences defaultPrefs() {
		return getPreferences(DEFAULT_NAME);
	}

	public static SharedPreferences getDefault() {
		return defaultPrefs();
	}

	public static SharedPreferences getDefaultPreferences() {
		return defaultPrefs();
	}

	public static SharedPreferences getGlobalPreferences() {
		return defaultPrefs();
	}

	public static SharedPreferences get() {
		return defaultPrefs();
	}

	public static SharedPreferences.Editor edit() {
		return defaultPrefs().edit();
	}

	public static SharedPreferences.Editor getInstance() {
		return defaultPrefs().edit();
	}

	// the current profile (config.placeholder)

	public static SharedPreferences getPreferences() {
		return getPreferences(Aplicacion.instance.config.placeholder);
	}

	public static SharedPreferences.Editor getEditor() {
		return getPreferences().edit();
	}

	// a named file

	public static SharedPreferences getPreferences(String name) {
		return Aplicacion.instance.getSharedPreferences(resolve(name), Context.MODE_PRIVATE);
	}

	public static SharedPreferences getPrefs(String name) {
		return getPreferences(name);
	}

	public static SharedPreferences getNamed(String name) {
		return getPreferences(name);
	}

	public static SharedPreferences get(String name) {
		return getPreferences(name);
	}

	public static SharedPreferences of(String name) {
		return getPreferences(name);
	}

	public static SharedPreferences.Editor getEditor(String name) {
		return getPreferences(name).edit();
	}

	public static SharedPreferences.Editor editor(String name) {
		return getPreferences(name).edit();
	}

	public static SharedPreferences.Editor openEditor(String name) {
		return getPreferences(name).edit();
	}

	// loading into AppConfig

	/** Fills config from the current profile's preferences. */
	public static void load(AppConfig config) {
		new AppPreferencesLoader().loadAllPreferences(getPreferences(config.placeholder));
	}

	/** Reloads the app's config after the preferences changed. */
	public static void refresh() {
		load(Aplicacion.instance.config);
	}
}
