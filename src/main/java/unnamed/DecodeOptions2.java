package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Options of an image decode request (option key to value); a missing option gives null.
 */
public class DecodeOptions2 {

    private final Map<Object, Object> values = new HashMap<>();

    public Object get(Object option) {
        return values.get(option);
    }
}
