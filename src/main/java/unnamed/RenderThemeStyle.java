package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One style (layer) of a render theme's style menu: its id, names by language, whether it is
 * shown in the menu (visible) and on by default (enabled), its categories and its overlays.
 */
public class RenderThemeStyle implements java.io.Serializable {

    private final String id;
    private final boolean visible;
    private final boolean enabled;
    private final String defaultLanguage;
    private final Map<String, String> names = new HashMap<>();
    private final Set<String> categories = new LinkedHashSet<>();
    private final List<RenderThemeStyle> overlays = new ArrayList<>();

    public RenderThemeStyle(String id, boolean visible, boolean enabled, String defaultLanguage) {
        this.id = id;
        this.visible = visible;
        this.enabled = enabled;
        this.defaultLanguage = defaultLanguage;
    }

    public void addName(String language, String name) {
        names.put(language, name);
    }

    public void addCategory(String category) {
        categories.add(category);
    }

    public void addOverlay(RenderThemeStyle overlay) {
        overlays.add(overlay);
    }

    public String getId() {
        return id;
    }

    /** The name in the language, else in the theme's default language, else the id. */
    public String getName(String language) {
        String n = names.get(language);
        if (n == null) n = names.get(defaultLanguage);
        return n != null ? n : id;
    }

    /** Shown in the style menu. */
    public boolean isAvailable() {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isChecked() {
        return enabled;
    }

    public Set<String> getCategories() {
        return categories;
    }

    public List<RenderThemeStyle> getOverlays() {
        return overlays;
    }

    public List<RenderThemeStyle> getChildren() {
        return overlays;
    }
}
