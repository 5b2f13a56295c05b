package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.mapsforge.map.rendertheme.XmlThemeResourceProvider;

/**
 * A render theme's XML and where its resources are, with the callback choosing its categories.
 */
public interface ThemeDefinition {

    InputStream getRenderThemeAsStream() throws IOException;

    /** Prefix of the theme's relative resource paths. */
    String getRelativePathPrefix();

    RenderThemeMenuCallback getMenuCallback();

    /** Opens the theme's symbols and patterns where its folder does not (null: from files). */
    default XmlThemeResourceProvider getResourceProvider() {
        return null;
    }
}
