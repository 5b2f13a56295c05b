package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The style menu of a render theme: its id, default style and styles by id.
 */
public class VtmRenderThemeMenu {

    private final String id;
    private final String defaultLanguage;
    private final String defaultValue;
    private final Map<String, VtmRenderThemeStyle> styles = new LinkedHashMap<>();

    public VtmRenderThemeMenu(String id, String defaultLanguage, String defaultValue) {
        this.id = id;
        this.defaultLanguage = defaultLanguage;
        this.defaultValue = defaultValue;
    }

    public void addStyle(VtmRenderThemeStyle style) {
        styles.put(style.getId(), style);
    }

    public String getId() {
        return id;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    /** Id of the style chosen when none was saved. */
    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDefaultStyleId() {
        return defaultValue;
    }

    public VtmRenderThemeStyle getStyle(String id) {
        return styles.get(id);
    }

    public Map<String, VtmRenderThemeStyle> getStyleMap() {
        return styles;
    }

    public VtmRenderThemeStyle findStyle(String id) {
        return getStyle(id);
    }

    /** Preference key (after the theme's key) of the chosen style. */
    public String getDefaultKey() {
        return id;
    }
}
