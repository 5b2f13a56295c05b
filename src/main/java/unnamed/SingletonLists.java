/*
 * Builds a one-element list by passing a single-item array to ListUtils.listOf.
 */
package unnamed;

import java.util.List;

public abstract class SingletonLists {

    public static List singletonList(Object object) {
        return ListUtils.listOf(new Object[]{object});
    }
}
