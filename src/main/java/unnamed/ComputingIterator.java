package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * computeNext must return the next element or return endOfData(). A plain null return counts as a
 * null element.
 */
public abstract class ComputingIterator<T> implements Iterator<T> {
    /** 0 = next value not computed yet, 1 = next value ready, 2 = iteration finished. */
    public int state = 0;
    public T nextValue;

    public abstract T computeNext();

    /** Called from computeNext() to signal that no elements are left. */
    public final T endOfData() {
        state = 2;
        return null;
    }

    public boolean hasNext() {
        // computeNext runs at most once per element. Repeated hasNext calls reuse the computed
        // value.
        if (state == 0) {
            // Set before computeNext so a call to endOfData inside it can override the state to 2.
            state = 1;
            nextValue = computeNext();
        }
        return state == 1;
    }

    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // After endOfData the state stays 2, so the iterator never restarts.
        state = 0;
        return nextValue;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
