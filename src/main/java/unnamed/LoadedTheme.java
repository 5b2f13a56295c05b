package unnamed;

import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

import java.util.Set;

/**
 * A render theme read and ready: its XML, its style menu (if any), the categories chosen and the
 * built theme the render jobs use.
 */
public class LoadedTheme {

    public final byte[] xml;
    public final RenderThemeMenu menu;
    public final Set categories;
    public final RenderThemeFuture renderTheme;
    private boolean destroyed;

    public LoadedTheme(byte[] xml, RenderThemeMenu menu, Set categories, RenderThemeFuture renderTheme) {
        this.xml = xml;
        this.menu = menu;
        this.categories = categories;
        this.renderTheme = renderTheme;
    }

    /** Frees the built theme. */
    public void destroy() {
        if (!destroyed) {
            destroyed = true;
            renderTheme.decrementRefCount();
        }
    }
}
