package unnamed;

/** A service changed its state; the map adds or removes the service's overlay. */
public class StateEvent extends BaseEvent {

	/** Listener of StateEvent. */
	public interface Handler {
		void onStateEvent(StateEvent event);
	}

	public static final Type TOPIC = new Type();

	public final ServiceState service;

	public StateEvent(ServiceState service) {
		this.service = service;
	}

	@Override
	public Type getType() {
		return TOPIC;
	}

	@Override
	public void accept(Object handler) {
		((Handler) handler).onStateEvent(this);
	}
}
