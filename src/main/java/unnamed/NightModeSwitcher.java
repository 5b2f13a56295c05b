package unnamed;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Follows the system's day and night mode when the theme setting asks for it: the display
 * settings are read again, which picks the light or dark theme and colours for the new mode.
 */
public final class NightModeSwitcher {

	public static void apply(Aplicacion app) {
		new AppPreferencesLoader().loadDisplayPreferences(PreferenceStore.getPreferences(app.config.placeholder));
	}
}
