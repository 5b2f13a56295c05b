package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A render theme source: its XML, and the folder its resources are relative to.
 */
public interface RenderThemeSource {
    InputStream getRenderThemeAsStream() throws IOException;

    String getRelativePathPrefix();
}
