/*
 * Loader that keeps a pool of at most eight workers tied to the current request and drops packets
 * whose level falls outside the configured range. Attaching a request replaces the pool, and the
 * new workers start only on the first resume. Release and finish notify the task manager before
 * the inherited handling runs.
 */
package unnamed;

public class BaseLoader extends AbstractLoader implements Owner, Layer {

    public final Settings2 config;
    public final Context2 context;
    public Worker2[] workers = new Worker2[0];
    public final TaskManager manager;
    public long ttl = 0;
    public boolean started;

    public BaseLoader(TaskManager map, Listener2 l, Settings2 config, Context2 context) {
        super(map, l, context.getSource(), config.getName());
        this.manager = map;
        this.config = config;
        // The max age from the settings becomes the expiry window used by isExpired; zero turns
        // off age-based expiry.
        this.ttl = config.getMaxAge();
        this.context = context;
    }

    @Override
    public void begin() {
        startLoading();
    }

    @Override
    public void handlePacket(Frame imgs, byte what, Address2 ti, Point2D reference, RotationTransform dirtyRegion) {
        // Both bounds are inclusive: with min 2 and max 5, levels 2 through 5 pass.
        if (what < config.getMinLevel() || what > config.getMaxLevel())
            return;
        super.handlePacket(imgs, what, ti, reference, dirtyRegion);
    }

    @Override
    public void release() {
        if (manager != null)
            manager.ownerReleased(this);
        super.release();
    }

    @Override
    public void stop() {
        for (Worker2 w : workers)
            w.shutdown();
        super.stop();
    }

    @Override
    public void finish() {
        if (manager != null)
            manager.ownerFinished(this);
        super.finish();
    }

    @Override
    public synchronized void attach(Request request) {
        super.attach(request);
        // create workers
        int n = Math.min(config.getMaxThreads(), 8);
        // Workers are rebuilt only while a request is active, and their number is capped at eight,
        // so a maximum of 12 threads gives 8 workers; with no active request the old workers are
        // only shut down.
        if (activeRequest != null) {
            if (workers != null)
                for (Worker2 w : workers)
                    w.shutdown();
            workers = new Worker2[n];
            // Reset so that resumeWorkers starts this new set before resuming it.
            started = false;
            for (int i = 0; i < n; i++)
                workers[i] = new Worker2(manager, listener, this, context, activeRequest);
        } else if (workers != null) {
            for (Worker2 w : workers)
                w.shutdown();
        }
    }

    @Override
    public boolean isExpired(Task task, TaskEntry entry) {
        if (entry.isInvalidated())
            return true;
        if (ttl == 0)
            return false;
        // Compared with System.currentTimeMillis, so in milliseconds: timestamp 1000 with ttl 500
        // expires once the clock passes 1500.
        return entry.getTimestamp() + ttl < System.currentTimeMillis();
    }

    @Override
    public TaskIterator newIterator(Task task) {
        return new TaskIterator(task, config);
    }

    public void pauseWorkers() {
        for (Worker2 w : workers)
            w.pause();
    }

    public void resumeWorkers() {
        if (!started)
            startWorkers();
        for (Worker2 w : workers)
            w.resume();
    }

    public void startWorkers() {
        for (Worker2 w : workers)
            w.start();
        started = true;
    }
}
