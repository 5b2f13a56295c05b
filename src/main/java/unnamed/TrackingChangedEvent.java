package unnamed;

/**
 * Posted when route following starts or stops.
 */
public class TrackingChangedEvent extends BaseEvent {
    public static final Type TYPE = new Type();

    /** Listener of TrackingChangedEvent. */
    public interface Handler {
        void onTrackingChanged(TrackingChangedEvent event);
    }

    public TrackingChangedEvent() {
    }

    @Override
    public Type getType() {
        return TYPE;
    }

    @Override
    public void accept(Object handler) {
        ((Handler) handler).onTrackingChanged(this);
    }
}
