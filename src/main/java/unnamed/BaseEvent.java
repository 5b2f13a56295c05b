package unnamed;

/**
 * An event carried by {@link EventBus2}: it names its {@link Type}, under which listeners are
 * registered, and hands itself to each such listener in {@link #accept(Object)}.
 */
public abstract class BaseEvent {

	/** Identity of a kind of event; listeners register under it. */
	public static class Type {
	}

	public abstract Type getType();

	/** Delivers this event to one listener registered under its type. */
	public abstract void accept(Object handler);
}
