package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A dictionary of a settings document: named entries, each a value or a nested dictionary, kept in
 * the order they were set.
 */
public class Bundle2 {
    public final Map<Object, Object> items = new LinkedHashMap<>();

    public Bundle2() {
    }

    /** The entry under key, or null when there is none. */
    public Object getObject(Object key) {
        return items.get(key);
    }

    /** Sets the entry under key; a null value removes it. */
    public void setItem(Object key, Object value) {
        if (value == null) items.remove(key);
        else items.put(key, value);
    }
}
