package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attributes2 implementation backed by a LinkedHashMap.
 */
public final class AttributeMap extends Attributes2 {

    /**
     * LinkedHashMap keeps iteration in insertion order.
     */
    public final Map values = new LinkedHashMap<>();

    /**
     * Returns the live map, so changes made by callers are visible here.
     */
    public final Map getValues() {
        return values;
    }
}
