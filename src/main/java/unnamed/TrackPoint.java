package unnamed;

/**
 * A recorded or planned track position: longitude, latitude, elevation (m) and time (ms, 0 when
 * unknown). distance is the distance in metres to the next point of the segment, filled when the
 * next point is added. The callers name the same values in several ways (alt, altitude and
 * elevation; lat/lon and latitude/longitude): the constructors and
 * clone fill every name.
 */
public class TrackPoint extends GeoPoint implements Cloneable, PointModel {

    public float elevation;
    public float alt;
    public float altitude;
    public long time;
    public double distance;

    public TrackPoint(double lon, double lat, float elevation, long time) {
        super(lat, lon);
        this.lat = lat;
        this.lon = lon;
        this.latitude = lat;
        this.longitude = lon;
        this.elevation = elevation;
        this.alt = elevation;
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
        return other != null && other.lat == lat && other.lon == lon && other.elevation == elevation && other.time == time;
    }

    @Override
    public TrackPoint clone() {
        TrackPoint copy = new TrackPoint(lon, lat, elevation, time);
        copy.distance = distance;
        return copy;
    }
}
