package unnamed;

import java.util.List;

/**
 * An online tile map: its tile address builder and the HTTP headers sent with every tile
 * request. Whether online maps are drawn at all is one setting shared by every such map.
 */
public interface TrackLayer {

    void setHeaders(List headers);

    /** The builder that turns a tile (zoom, x, y) into its address. */
    void setTileUrl(Object tileUrl);

    void setUrlProvider(Object urlProvider);

    final class Visibility {
        static volatile boolean visible = true;

        private Visibility() {
        }
    }

    static boolean isVisible() {
        return Visibility.visible;
    }

    static void setVisible(boolean visible) {
        Visibility.visible = visible;
    }
}
