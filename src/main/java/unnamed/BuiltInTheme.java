/*
 * Adapts the Mapsforge built-in render theme to ThemeDefinition by forwarding the stream and
 * path-prefix calls to the wrapped InternalRenderTheme.
 */
package unnamed;

import org.mapsforge.map.rendertheme.InternalRenderTheme;

import java.io.IOException;
import java.io.InputStream;

/**
 * The theme shipped with Mapsforge (its default theme); its symbols are read from the library.
 */
public class BuiltInTheme implements ThemeDefinition {

    public static final BuiltInTheme DEFAULT = new BuiltInTheme(InternalRenderTheme.DEFAULT);

    public final InternalRenderTheme theme;

    /**
     * Private, so DEFAULT is the only instance.
     */
    private BuiltInTheme(InternalRenderTheme theme) {
        this.theme = theme;
    }

    @Override
    public InputStream getRenderThemeAsStream() throws IOException {
        return theme.getRenderThemeAsStream();
    }

    @Override
    public String getRelativePathPrefix() {
        return theme.getRelativePathPrefix();
    }

    @Override
    public RenderThemeMenuCallback getMenuCallback() {
        // No callback is given for the theme's style menu.
        return null;
    }
}
