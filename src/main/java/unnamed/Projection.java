package unnamed;

/**
 * A map projection over a datum: project() takes (lat, lon) to projected (x, y), unproject() back.
 * Subclasses give the math; transform/transformPixel and the tile methods default to the same
 * pair.
 */
public abstract class Projection extends CoordinateConverter {

    private static final double EARTH_RADIUS = 6371008.8d;

    public final CoordinateSystem datum;

    public Projection(CoordinateSystem datum) {
        this.datum = datum;
    }

    /**
     * (lat, lon) to projected {x, y}; plain geographic here: {lon, lat}.
     */
    public double[] project(double lat, double lon, double[] dst) {
        dst[0] = lon;
        dst[1] = lat;
        return dst;
    }

    /**
     * Projected (x, y) to {lat, lon}; plain geographic here.
     */
    public double[] unproject(double x, double y, double[] dst) {
        dst[0] = y;
        dst[1] = x;
        return dst;
    }

    public boolean isReady() {
        return true;
    }

    public boolean isSpherical() {
        return true;
    }

    public boolean isWrapping() {
        return false;
    }

    /**
     * Forward transform of this projection.
     */
    public double[] transform(double x, double y, double[] dst) {
        return project(x, y, dst);
    }

    /**
     * Inverse transform of this projection.
     */
    public double[] transformPixel(double x, double y, double[] dst) {
        return unproject(x, y, dst);
    }

    public double[] latLonToTile(double lat, double lon, double[] outXY) {
        return project(lat, lon, outXY);
    }

    public double[] tileToLatLon(double x, double y, double[] outLatLon) {
        return unproject(x, y, outLatLon);
    }

    /**
     * Great-circle distance in metres (haversine).
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Clamps to [-90, 90].
     */
    public static double normalizeLatitude(double lat) {
        return Math.max(-90d, Math.min(90d, lat));
    }

    /**
     * Wraps to [-180, 180).
     */
    public static double normalizeLongitude(double lon) {
        if (lon >= -180d && lon < 180d) {
            return lon;
        }
        double r = (lon + 180d) % 360d;
        if (r < 0) {
            r += 360d;
        }
        return r - 180d;
    }
}
