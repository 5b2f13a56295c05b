package unnamed;

/**
 * Plain geographic coordinates as a projection, measured from an origin: x is the longitude and
 * y the latitude, both in degrees from the origin's.
 */
public class LatLng extends Projection {
    public final double originLatitude;
    public final double originLongitude;

    public LatLng(double originLatitude, double originLongitude) {
        super(DatumRegistry.defaultDatum);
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
