package unnamed;

import java.util.Arrays;
import java.util.Iterator;

/**
 * The abstract collection has no knowledge of underlying implementation
 * but it adds some functionality like toArray, retainAll and removeAll
 */
public abstract class AbstractIntCollection implements IntCollection {

    public int removeAll(IntSet keys) {
        return removeAll(keys::contains);
    }

    /**
     * Implemented as removeAll of the complement, so the result is whatever removeAll reports.
     */
    public int retainAll(IntSet keys) {
        return removeAll(key -> !keys.contains(key));
    }

    public int retainAll(IntPredicate predicate) {
        return removeAll(value -> !predicate.apply(value));
    }

    @Override
    public int[] toArray() {
        // The array is sized before iterating. An iterator that yields more than size() elements
        // throws, and one that yields fewer leaves trailing zeros. Each element must be an
        // IntNode.
        int[] array = new int[size()];
        int i = 0;
        // Iterator is implemented by concrete subclass
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            array[i] = ((IntNode) iterator.next()).value;
            i++;
        }
        return array;
    }

    /**
     * Returns a string representation for all elements in the given array.
     *
     * @return a string representation for all elements in the given array.
     */
    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }

}
