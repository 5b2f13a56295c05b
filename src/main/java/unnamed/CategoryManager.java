package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The POI categories of a POI file by id.
 */
public class CategoryManager {

    private final Map<Integer, EventPayload> categories = new HashMap<>();
    private EventPayload root;

    public void add(EventPayload category) {
        categories.put(category.getId(), category);
        if (category.getParent() == null) {
            root = category;
        }
    }

    public EventPayload getCategory(int id) {
        return categories.get(id);
    }

    public EventPayload getRootCategory() {
        return root;
    }
}
