package unnamed;

/**
 * Posted when the logging service changes state (SERVICIO) or a geofence check fires: the position
 * entered an exclusion area, left the geofence, or entered a slope segment.
 */
public class GeofenceEvent extends BaseEvent {
    public static final BaseEvent.Type TYPE = new BaseEvent.Type();

    public enum GeofenceEventType {
        SERVICIO, INEXCLUSION, OUTGEOFENCE, INSLOPESEGMENT
    }

    /** Older name of the service event kind. */
    public static final class EventType {
        public static final GeofenceEventType SERVICIO = GeofenceEventType.SERVICIO;
    }

    /** Older name of the service event kind. */
    public static final class Type {
        public static final GeofenceEventType SERVICIO = GeofenceEventType.SERVICIO;
    }

    public final GeofenceEventType type;

    public GeofenceEvent(GeofenceEventType type) {
        this.type = type;
    }

    @Override
    public BaseEvent.Type getType() {
        return TYPE;
    }

    @Override
    public void accept(Object handler) {
        ((ServiceEventListener) handler).onServiceEvent(this);
    }
}
