package unnamed;

import java.util.Set;

/**
 * Gives the style categories to switch on for a theme, from its style menu (the theme's menu
 * callback, c98).
 */
public interface SettingsProvider extends c98 {

    Set<String> getCategories(VtmRenderThemeMenu themeMenu);
}
