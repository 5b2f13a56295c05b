package unnamed;

import java.util.HashMap;

/**
 * The values of a filled form, one per field name.
 */
public class FormModel2 {
    private final HashMap<String, Object> values = new HashMap<>();

    public Object getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, Object value) {
        values.put(name, value);
    }
}
