package unnamed;

import java.util.Set;

/**
 * Gives the style categories to switch on for a theme, from its style menu (the theme's menu
 * callback, VtmRenderThemeMenuCallback).
 */
public interface SettingsProvider extends VtmRenderThemeMenuCallback {

    Set<String> getCategories(VtmRenderThemeMenu themeMenu);
}
