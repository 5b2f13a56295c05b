package unnamed;

import java.io.InputStream;

/**
 * A render theme file: its XML stream, the folder its resources are relative to, who opens those
 * resources and the callback that picks the style categories.
 */
public interface ThemeType {

    /** The style menu callback. */
    VtmRenderThemeMenuCallback d();

    /** The theme's XML. */
    InputStream e();

    /** Prefix of relative resource paths. */
    String g();

    /** Opens the theme's resources. */
    ResourceOpener h();

    void i0(VtmRenderThemeMenuCallback owner);

    /** Whether this is a Mapsforge-format theme. */
    boolean R();

    void y0(boolean mapsforgeTheme);

    default void setSettingsProvider(SettingsProvider provider) {
        settingsProviders.put(this, provider);
    }

    default SettingsProvider getSettingsProvider() {
        return settingsProviders.get(this);
    }

    java.util.Map<ThemeType, SettingsProvider> settingsProviders = java.util.Collections.synchronizedMap(new java.util.IdentityHashMap<>());
}
