package unnamed;

/**
 * Plain geographic coordinates over a given datum, measured from an origin: x is the longitude and
 * y the latitude, both in degrees from the origin's (like {@link LatLng}, which uses the default
 * datum).
 */
public class CoordinateProjection extends Projection {
    public final double originLatitude;
    public final double originLongitude;

    public CoordinateProjection(CoordinateSystem datum, double originLatitude, double originLongitude) {
        super(datum);
        this.originLatitude = originLatitude;
        this.originLongitude = originLongitude;
    }

    @Override
    public double[] project(double lat, double lon, double[] dst) {
        dst[0] = lon - originLongitude;
        dst[1] = lat - originLatitude;
        return dst;
    }

    @Override
    public double[] unproject(double x, double y, double[] dst) {
        dst[0] = y + originLatitude;
        dst[1] = x + originLongitude;
        return dst;
    }
}
