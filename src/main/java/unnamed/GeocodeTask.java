package unnamed;

/**
 * A cancellable piece of background work. cancel() only raises the flag; run() checks
 * {@link #cancelled} between its steps and stops early, and skips delivering a result once it is set.
 */
public abstract class GeocodeTask implements Runnable {
    public volatile boolean cancelled;

    public GeocodeTask() {
    }

    public void cancel() {
        cancelled = true;
    }
}
