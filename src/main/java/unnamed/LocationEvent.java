package unnamed;

import android.location.Location;

/**
 * A new position fix, as posted on the application's event bus. Listeners register under TYPE
 * (EVENT_TYPE, LOCATION, KEY and UPDATE are the same key).
 */
public class LocationEvent extends BaseEvent {
    public static final Type TYPE = new Type();
    public static final Type EVENT_TYPE = TYPE;
    public static final Type LOCATION = TYPE;
    public static final Type KEY = TYPE;
    public static final Type UPDATE = TYPE;

    public final Location location;
    public final double averageSpeed;
    public final double distance;
    public final int satellites;

    public LocationEvent(Location location, double averageSpeed, double distance, int satellites) {
        this.location = location;
        this.averageSpeed = averageSpeed;
        this.distance = distance;
        this.satellites = satellites;
    }

    @Override
    public Type getType() {
        return TYPE;
    }

    @Override
    public void accept(Object handler) {
        ((LocationListener2) handler).onLocationEvent(this);
    }
}
