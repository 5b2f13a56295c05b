package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Gives query results as a Collection: a collection as it is, other iterables copied, arrays as a
 * list, null as an empty collection.
 */
public final class CollectionAdapter {

    private CollectionAdapter() {
    }

    public static Collection wrap(Object result) {
        if (result == null) return Collections.emptyList();
        if (result instanceof Collection) return (Collection) result;
        if (result instanceof Iterable) {
            ArrayList list = new ArrayList();
            for (Object o : (Iterable) result) list.add(o);
            return list;
        }
        if (result instanceof Object[]) return Arrays.asList((Object[]) result);
        return Collections.singletonList(result);
    }
}
