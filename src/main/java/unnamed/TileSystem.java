package unnamed;

/**
 * Spherical Web Mercator pixel grid of one zoom level (256-pixel tiles). Projected units are
 * metres; "x" indexes run along latitude (pixel rows) and "y" indexes along longitude (pixel
 * columns), as CachedProjection pairs them.
 */
public class TileSystem extends Projection {

    private static final double R = 6378137d;
    private static final int TILE = 256;

    public final int zoom;
    public final int key;
    public final double worldSize;
    public final double[] buffer;

    public TileSystem(int zoom, int key, double[] buffer) {
        super(DatumRegistry.defaultDatum);
        this.zoom = zoom;
        this.key = key;
        this.buffer = buffer;
        this.worldSize = (double) TILE * (1L << zoom);
    }

    public int getDefaultValue() {
        return zoom;
    }

    /** Latitude to pixel row. */
    public int xToIndex(double lat) {
        lat = Math.max(-85.05112878d, Math.min(85.05112878d, lat));
        double s = Math.sin(Math.toRadians(lat));
        return (int) Math.floor((0.5d - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize);
    }

    /** Longitude to pixel column. */
    public int yToIndex(double lon) {
        return (int) Math.floor((lon + 180d) / 360d * worldSize);
    }

    /** Pixel row to latitude. */
    public double indexToX(int row) {
        double n = Math.PI - 2 * Math.PI * row / worldSize;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /** Pixel column to longitude. */
    public double indexToY(int col) {
        return col / worldSize * 360d - 180d;
    }

    @Override
    public double[] project(double lat, double lon, double[] dst) {
        lat = Math.max(-85.05112878d, Math.min(85.05112878d, lat));
        dst[0] = R * Math.toRadians(lon);
        dst[1] = R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
        return dst;
    }

    @Override
    public double[] unproject(double x, double y, double[] dst) {
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(y / R)) - Math.PI / 2);
        double lon = Math.toDegrees(x / R);
        dst[0] = lat;
        dst[1] = lon;
        return dst;
    }

    /** Projected metres back to (lat, lon). */
    public double[] toWorld(double x, double y, double[] dst) {
        return unproject(x, y, dst);
    }

    @Override
    public boolean isWrapping() {
        return true;
    }
}
