/*
 * Builds a one-element list by placing the object in an array passed to CollectionUtils.asList.
 */
package unnamed;

import java.util.List;

public abstract class ListFactory {

    public static List singletonList(Object o) {
        final Object[] array = new Object[1];
        array[0] = o;
        return CollectionUtils.asList(array);
    }
}
