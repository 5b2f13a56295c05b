package unnamed;

/**
 * Posted when a network link (a remote KML layer) was refreshed; route following then checks its
 * proximity again. Listeners are {@link BusListener}s.
 */
public class NetworkLinkEvent extends BaseEvent {
    public static final Type TYPE = new Type();

    public NetworkLinkEvent() {
    }

    @Override
    public Type getType() {
        return TYPE;
    }

    @Override
    public void accept(Object handler) {
        ((BusListener) handler).onEvent(this);
    }
}
