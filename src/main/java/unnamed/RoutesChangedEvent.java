package unnamed;

/**
 * Posted on the application's event bus when the loaded routes of the route tracker change, so views showing them redraw.
 */
public class RoutesChangedEvent extends BaseEvent {
    public static final Type TYPE = new Type();

    /** Listener of RoutesChangedEvent. */
    public interface Handler {
        void onRoutesChanged(RoutesChangedEvent event);
    }

    public RoutesChangedEvent() {
    }

    @Override
    public Type getType() {
        return TYPE;
    }

    @Override
    public void accept(Object handler) {
        ((Handler) handler).onRoutesChanged(this);
    }
}
