package unnamed;

import java.util.Set;

/**
 * Chooses the categories of a render theme to draw, from its style menu.
 */
public interface RenderThemeMenuCallback {

    Set getRenderCategories(RenderThemeMenu menu);
}
