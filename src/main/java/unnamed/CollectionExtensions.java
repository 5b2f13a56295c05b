package unnamed;

import java.util.Collection;

/**
 * Kotlin collection helpers as called from Java.
 */
public abstract class CollectionExtensions {

    /** The size of a collection, or defaultSize for any other iterable. */
    public static int collectionSizeOrDefault(Iterable<?> items, int defaultSize) {
        return items instanceof Collection ? ((Collection<?>) items).size() : defaultSize;
    }
}
