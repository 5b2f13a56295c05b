package unnamed;

/**
 * Posted when route following starts or stops.
 */
public class TrackingChangedEvent {
    public static final Class<TrackingChangedEvent> TYPE = TrackingChangedEvent.class;

    public TrackingChangedEvent() {
    }
}
