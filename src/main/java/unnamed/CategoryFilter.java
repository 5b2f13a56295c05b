package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Categories a POI search accepts: a POI passes if its category or one of its ancestors was
 * added.
 */
public class CategoryFilter {

    private final Set<EventPayload> categories = new LinkedHashSet<>();

    public CategoryFilter() {
    }

    public void add(EventPayload category) {
        categories.add(category);
    }

    public boolean accepts(EventPayload category) {
        for (EventPayload c = category; c != null; c = c.getParent()) {
            if (categories.contains(c)) return true;
        }
        return false;
    }
}
