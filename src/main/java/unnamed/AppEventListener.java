package unnamed;

/** Listener of {@link AppEvent}. */
public interface AppEventListener {
	void onAppEvent(AppEvent event);
}
