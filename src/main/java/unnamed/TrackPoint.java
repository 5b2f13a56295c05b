package unnamed;

/**
 * A recorded or planned track position: longitude, latitude, elevation (m) and time (ms, 0 when
 * unknown). distance is the distance in metres to the next point of the segment, filled when the
 * next point is added. The elevation is GeoPoint's altitude. The position has two names in
 * GeoPoint (lat/lon and latitude/longitude): the constructors and clone fill both.
 */
public class TrackPoint extends GeoPoint implements Cloneable, PointModel {

    public long time;
    public double distance;

    public TrackPoint(double lon, double lat, float elevation, long time) {
        super(lat, lon);
        this.lat = lat;
        this.lon = lon;
        this.latitude = lat;
        this.longitude = lon;
        this.altitude = elevation;
        this.time = time;
    }

    /**
     * The previous point, when given, gets its distance to this new point.
     */
    public TrackPoint(double lon, double lat, float elevation, long time, TrackPoint previous) {
        this(lon, lat, elevation, time);
        if (previous != null) {
            previous.distance = GeoUtils.distance(previous.lat, previous.lon, lat, lon);
        }
    }

    /**
     * Same position, elevation and time.
     */
    public boolean isSameAs(TrackPoint other) {
        return other != null && other.lat == lat && other.lon == lon && other.altitude == altitude && other.time == time;
    }

    @Override
    public TrackPoint clone() {
        TrackPoint copy = new TrackPoint(lon, lat, altitude, time);
        copy.distance = distance;
        return copy;
    }
}
