package unnamed;

/**
 * Base of the tile loaders: bound to a task manager and a listener, it takes a request to work
 * on (attach), runs while started, and hands each loaded tile packet on.
 */
public abstract class AbstractLoader {

	public final TaskManager taskManager;
	public final Listener2 listener;
	public final Object source;
	public final String name;
	public Request activeRequest;
	public boolean running;

	public AbstractLoader(TaskManager taskManager, Listener2 listener, Object source, String name) {
		this.taskManager = taskManager;
		this.listener = listener;
		this.source = source;
		this.name = name;
	}

	/** The request to work on next (null: none). */
	public synchronized void attach(Request request) {
		activeRequest = request;
	}

	public void begin() {
		startLoading();
	}

	public void startLoading() {
		running = true;
	}

	/** A loaded tile packet: the base keeps nothing. */
	public void handlePacket(Frame frame, byte level, Address2 address, Point2D reference, RotationTransform region) {
	}

	public void stop() {
		running = false;
	}

	public void finish() {
		running = false;
	}

	public void release() {
		stop();
		activeRequest = null;
	}

	public abstract boolean isExpired(Task task, TaskEntry entry);

	public abstract TaskIterator newIterator(Task task);
}
