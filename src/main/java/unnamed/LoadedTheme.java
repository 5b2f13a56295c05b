package unnamed;

import java.util.Set;

/**
 * A render theme read and ready: its XML, its style menu (if any) and the categories chosen.
 */
public class LoadedTheme {

    public final byte[] xml;
    public final RenderThemeMenu menu;
    public final Set categories;
    private boolean destroyed;

    public LoadedTheme(byte[] xml, RenderThemeMenu menu, Set categories) {
        this.xml = xml;
        this.menu = menu;
        this.categories = categories;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
    }
}
