/*
 * Static collection helpers that add the elements of an iterable or array and remove elements by
 * position or by predicate. retainMatching reuses removeAllMatching with the match flag set to
 * false.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import kotlin.jvm.functions.Function1;

public abstract class CollectionUtilsKt extends CollectionUtilsJvmKt {
    /**
     * A Collection argument goes through a single addAll call; any other Iterable is added one
     * element at a time. Returns true if at least one add changed the collection: adding [1, 2] to
     * a set holding 1 returns true.
     */
    public static boolean addAllIterable(Collection collection, Iterable iterable) {
        NullChecks.checkParameter(collection, "<this>");
        NullChecks.checkParameter(iterable, "elements");
        if (iterable instanceof Collection) {
            return collection.addAll((Collection) iterable);
        }
        Iterator it = iterable.iterator();
        boolean modified = false;
        while (it.hasNext()) {
            boolean added = collection.add(it.next());
            if (added) {
                modified = true;
            }
        }
        return modified;
    }

    public static boolean addAllArray(Collection collection, Object[] array) {
        NullChecks.checkParameter(collection, "<this>");
        NullChecks.checkParameter(array, "elements");
        return collection.addAll(ArrayHelpers.asList(array));
    }

    /**
     * Removes each element whose predicate result equals predicateResult through the iterator's
     * remove, so the iterable must support removal. Unlike the public wrappers, it does no null
     * checks.
     */
    public static final boolean removeAllMatching(Iterable iterable, Function1 predicate,
            boolean predicateResult) {
        boolean modified = false;
        Iterator iterator = iterable.iterator();
        while (iterator.hasNext()) {
            Object value = iterator.next();
            if (((Boolean) predicate.invoke(value)).booleanValue() == predicateResult) {
                iterator.remove();
                modified = true;
            }
        }
        return modified;
    }

    /**
     * An empty list throws NoSuchElementException rather than an index error; otherwise the
     * element at lastIndex is removed and returned.
     */
    public static Object removeLast(List list) {
        NullChecks.checkParameter(list, "<this>");
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        return list.remove(CollectionsKt2.lastIndex(list));
    }

    public static boolean retainMatching(Iterable iterable, Function1 predicate) {
        NullChecks.checkParameter(iterable, "<this>");
        NullChecks.checkParameter(predicate, "predicate");
        // Passing false removes the elements for which the predicate is false, so only those for
        // which it is true remain.
        return removeAllMatching(iterable, predicate, false);
    }
}
