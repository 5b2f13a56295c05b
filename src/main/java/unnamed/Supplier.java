package unnamed;

import java.util.concurrent.CancellationException;

/**
 * A job that produces a result, found in a coroutine context under KEY; cancel stops it.
 */
public interface Supplier {
    Object KEY = new Object();

    void cancel(CancellationException cause);
}
