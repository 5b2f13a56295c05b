/*
 * Static helpers for coroutine jobs stored under State.KEY in a Dispatcher context: creating a
 * job, cancelling or completing the job found in a context, and failing fast when a job is
 * inactive. The methods ending in Default take a bitmask and an unused object; bit 1 set replaces
 * the optional argument with null before delegating to CoroutineJobs.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public abstract class JobUtils {
    public static final NamedItem createJobCoroutine(State parent) {
        return new JobCoroutine(parent);
    }

    /**
     * Example: i = 1 discards parent and creates a job with a null parent; i = 0 keeps the given
     * parent.
     */
    public static NamedItem createJobCoroutineDefault(State parent, int i, Object obj) {
        if ((i & 1) != 0) {
            parent = null;
        }
        return CoroutineJobs.createJob(parent);
    }

    /**
     * No-op when the context holds no State under State.KEY.
     */
    public static final void cancelJobFromContext(Dispatcher dispatcher, CancellationException cancellationException) {
        State state = (State) dispatcher.get(State.KEY);
        if (state != null) {
            state.cancel(cancellationException);
        }
    }

    public static void cancelJobFromContextDefault(Dispatcher dispatcher, CancellationException cancellationException, int i, Object obj) {
        if ((i & 1) != 0) {
            cancellationException = null;
        }
        CoroutineJobs.cancelJob(dispatcher, cancellationException);
    }

    public static final void completeJobFromContext(Dispatcher dispatcher) {
        State state = (State) dispatcher.get(State.KEY);
        if (state != null) {
            CoroutineJobs.complete(state);
        }
    }

    /**
     * Throws the state's own cancellation exception, so callers unwind with the cause that
     * cancelled the job.
     */
    public static final void ensureJobActive(State state) {
        if (!state.isActive()) {
            throw state.getCancellationException();
        }
    }
}
