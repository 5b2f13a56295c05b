package unnamed;

/** Listener of {@link UpdateEvent}. */
public interface EventHandler {
	void onEvent(UpdateEvent event);
}
