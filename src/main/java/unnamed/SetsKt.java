/*
 * Set helpers: a shared empty set, an insertion-ordered set built from varargs, and a size-based
 * swap of read-only sets for compact forms.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class SetsKt extends SetsBase {
    public static <T> Set<T> emptySet() {
        return (Set<T>) EmptySet.INSTANCE;
    }

    /**
     * A repeated element keeps the position of its first occurrence, because LinkedHashSet
     * preserves insertion order; the initial capacity comes from mapCapacity(elements.length).
     */
    public static <T> Set<T> setOf(T... elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        return (Set<T>) ArraysKt.toCollection(elements, new LinkedHashSet(MapsKt.mapCapacity(elements.length)));
    }

    // Empty and single-element sets are swapped for their compact forms
    public static final <T> Set<T> optimizeReadOnlySet(Set<? extends T> set) {
        Intrinsics.checkNotNullParameter(set, "<this>");
        int size = set.size();
        Set<T> result;
        if (size != 0) {
            if (size != 1) {
                result = (Set<T>) set;
            } else {
                result = SetsBase.setOf(set.iterator().next());
            }
        } else {
            result = emptySet();
        }
        return result;
    }
}
