package unnamed;

/** The map view changed: another map was loaded (newMap) or only its zoom or level. */
public class ViewUpdateEvent extends BaseEvent {

	/** Listener of ViewUpdateEvent. */
	public interface Handler {
		void onViewUpdate(ViewUpdateEvent event);
	}

	public static final Type TOPIC = new Type();

	public final boolean newMap;

	public ViewUpdateEvent(boolean newMap) {
		this.newMap = newMap;
	}

	@Override
	public Type getType() {
		return TOPIC;
	}

	@Override
	public void accept(Object handler) {
		((Handler) handler).onViewUpdate(this);
	}
}
