package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A render theme's XML and where its resources are, with the callback choosing its categories.
 */
public interface ThemeDefinition {

    InputStream getRenderThemeAsStream() throws IOException;

    /** Prefix of the theme's relative resource paths. */
    String getRelativePathPrefix();

    RenderThemeMenuCallback getMenuCallback();
}
