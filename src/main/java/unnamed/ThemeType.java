package unnamed;

import java.io.InputStream;

/**
 * A render theme file: its XML stream, the folder its resources are relative to, who opens those
 * resources and the callback that picks the style categories.
 */
public interface ThemeType {

    /** The style menu callback. */
    VtmRenderThemeMenuCallback getMenuCallback();

    /** The theme's XML. */
    InputStream getRenderThemeAsStream();

    /** Prefix of relative resource paths. */
    String getRelativePathPrefix();

    /** Opens the theme's resources. */
    ResourceOpener getResourceOpener();

    void setMenuCallback(VtmRenderThemeMenuCallback owner);

    /** Whether this is a Mapsforge-format theme. */
    boolean isMapsforgeTheme();

    void setMapsforgeTheme(boolean mapsforgeTheme);

    default void setSettingsProvider(SettingsProvider provider) {
        settingsProviders.put(this, provider);
    }

    default SettingsProvider getSettingsProvider() {
        return settingsProviders.get(this);
    }

    java.util.Map<ThemeType, SettingsProvider> settingsProviders = java.util.Collections.synchronizedMap(new java.util.IdentityHashMap<>());
}
