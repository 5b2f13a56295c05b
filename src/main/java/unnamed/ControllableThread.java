package unnamed;

/**
 * A worker thread that can be told to stop: cancel() sets both flags, which run() checks, and
 * interrupts the thread so blocking waits end.
 */
public abstract class ControllableThread extends Thread {
    public volatile boolean cancelled;
    public volatile boolean stopRequested;

    public void cancel() {
        cancelled = true;
        stopRequested = true;
        interrupt();
    }

    @Override
    public abstract void run();
}
