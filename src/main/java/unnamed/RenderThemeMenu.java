package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The style menu of a render theme: its id, default style and styles by id.
 */
public class RenderThemeMenu implements java.io.Serializable {

    private final String id;
    private final String defaultLanguage;
    private final String defaultValue;
    private final Map<String, RenderThemeStyle> styles = new LinkedHashMap<>();

    public RenderThemeMenu(String id, String defaultLanguage, String defaultValue) {
        this.id = id;
        this.defaultLanguage = defaultLanguage;
        this.defaultValue = defaultValue;
    }

    public void addStyle(RenderThemeStyle style) {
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

    public RenderThemeStyle getStyle(String id) {
        return styles.get(id);
    }

    public Map<String, RenderThemeStyle> getStyleMap() {
        return styles;
    }
}
