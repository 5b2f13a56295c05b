package unnamed;

import java.util.concurrent.CancellationException;

/**
 * A cancellable job, found in a coroutine context under KEY.
 */
public interface State {
    Object KEY = new Object();

    void cancel(CancellationException cause);

    CancellationException getCancellationException();

    boolean isActive();

    /** Registers a handler run when the job completes; returns its registration. */
    Object invokeOnCompletion(OnCancellation handler);
}
