package unnamed;

/**
 * One render worker of a tile loader: bound to the tile cache, the map position, its loader, the
 * graphics context and the request it works on. start() lets it run, pause()/resume() hold and
 * release it, shutdown() ends it for good. Rendering itself is the map engine's part, which this
 * build does not carry: the worker only keeps its state.
 */
public class Worker2 {
    public final TaskManager cache;
    public final Listener2 position;
    public final BaseLoader loader;
    public final Context2 context;
    public final Request request;
    public boolean started;
    public boolean paused;
    public boolean finished;

    public Worker2(TaskManager cache, Listener2 position, BaseLoader loader, Context2 context, Request request) {
        this.cache = cache;
        this.position = position;
        this.loader = loader;
        this.context = context;
        this.request = request;
    }

    public synchronized void start() {
        if (!finished) started = true;
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    public synchronized void shutdown() {
        finished = true;
        started = false;
        notifyAll();
    }
}
