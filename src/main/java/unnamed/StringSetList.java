package unnamed;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A modifiable copy of a stored string set (SharedPreferences sets must not be changed in place),
 * kept in insertion order.
 */
public class StringSetList extends LinkedHashSet<String> {

    public StringSetList() {
    }

    public StringSetList(Collection<String> values) {
        super(values);
    }
}
