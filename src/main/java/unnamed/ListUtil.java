/*
 * Wraps one value in a single-element list through CollectionUtils.asList.
 */
package unnamed;

import java.util.List;

public abstract class ListUtil {

    public static List singletonList(Object val) {
        return CollectionUtils.asList(new Object[]{val});
    }
}
