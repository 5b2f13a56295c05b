/*
 * Builds a list from a one-element array holding the given element.
 */
package unnamed;

import java.util.List;

public abstract class ListsKt {
    public static List<Object> listOf(Object element) {
        return CollectionUtils.asList(new Object[]{element});
    }
}
