/*
 * Converts between latitude/longitude in degrees and UTM easting/northing in metres with fixed
 * WGS84 constants and truncated series, for the zone and hemisphere held in two mutable fields.
 * project computes the easting and northing directly, while unproject first recovers the footpoint
 * latitude from the northing and then corrects latitude and longitude by series in the scaled
 * easting. Both methods read zone and north on every call, so setZone changes the result of later
 * calls. Both write into the caller's array and return it.
 */
package unnamed;

/**
 * Universal Transverse Mercator on the WGS84 ellipsoid for one zone and hemisphere.
 * project/fromLatLon give {easting, northing} in metres; unproject gives {lat, lon}.
 */
public class UtmProjection extends Projection {

    /**
     * Semi-major axis in metres; F is the flattening and K0 the scale factor on the central
     * meridian.
     */
    private static final double A = 6378137d;
    private static final double F = 1 / 298.257223563d;
    private static final double K0 = 0.9996d;
    /**
     * First eccentricity squared, e² = f(2−f); EP2 is the second eccentricity squared, e²/(1−e²).
     */
    private static final double E2 = F * (2 - F);
    private static final double EP2 = E2 / (1 - E2);
    /**
     * One letter per 8° band from 80°S; X appears twice so that 84°N, index 20, still maps to X.
     */
    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWXX";

    private int zone;
    private boolean north;

    public UtmProjection(int zone, boolean north) {
        // The series below use only the WGS84 constants of this class, never a field of the datum
        // passed here.
        super(DatumRegistry.defaultDatum);
        this.zone = zone;
        this.north = north;
    }

    public int getZone() {
        return zone;
    }

    public boolean isNorth() {
        return north;
    }

    /**
     * The arguments come in the opposite order to the constructor's, hemisphere first.
     */
    public void setZone(boolean north, int zone) {
        this.north = north;
        this.zone = zone;
    }

    @Override
    public boolean isSpherical() {
        return false;
    }

    /** Latitude band letter (C..X; '\0' outside 80S..84N). */
    public static char latitudeBand(double lat) {
        if (lat < -80d || lat > 84d) {
            return '\0';
        }
        // For example, lat 48.5 gives floor(128.5 / 8) = 16, which is 'U'. The min() keeps any
        // index at most 20.
        int i = (int) Math.floor((lat + 80d) / 8d);
        return BANDS.charAt(Math.min(i, BANDS.length() - 1));
    }

    /**
     * Both aliases call project, so dst needs at least two slots and receives {easting, northing}.
     */
    public double[] convert(double lat, double lon, double[] res) {
        return fromLatLon(lat, lon, res);
    }

    public double[] fromLatLon(double lat, double lon, double[] dst) {
        return project(lat, lon, dst);
    }

    private double centralMeridian() {
        // Zone 1 gives −177° and zone 31 gives 3°, the middle of each 6° zone.
        return Math.toRadians((zone - 1) * 6 - 180 + 3);
    }

    private static double meridionalArc(double phi) {
        // Distance in metres along the meridian from the equator to phi, as a series in e²
        // truncated after the e⁶ terms.
        return A * ((1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * E2 * E2 * E2 / 256) * phi
                - (3 * E2 / 8 + 3 * E2 * E2 / 32 + 45 * E2 * E2 * E2 / 1024) * Math.sin(2 * phi)
                + (15 * E2 * E2 / 256 + 45 * E2 * E2 * E2 / 1024) * Math.sin(4 * phi)
                - (35 * E2 * E2 * E2 / 3072) * Math.sin(6 * phi));
    }

    @Override
    public double[] project(double lat, double lon, double[] dst) {
        double phi = Math.toRadians(lat);
        // Longitude offset from the central meridian; the loops that follow wrap it into [−π, π],
        // so points across the antimeridian stay near the zone.
        double dl = Math.toRadians(lon) - centralMeridian();
        while (dl > Math.PI) dl -= 2 * Math.PI;
        while (dl < -Math.PI) dl += 2 * Math.PI;
        double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
        double n = A / Math.sqrt(1 - E2 * sin * sin);
        double t = tan * tan;
        double c = EP2 * cos * cos;
        double a = cos * dl;
        double m = meridionalArc(phi);
        // Adding the 500000 m false easting keeps eastings positive on both sides of the central
        // meridian.
        double x = K0 * n * (a + (1 - t + c) * a * a * a / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120) + 500000d;
        double y = K0 * (m + n * tan * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
        // Southern zones add a 10,000,000 m false northing, so the equator reads 10,000,000 there
        // and 0 in a northern zone.
        if (!north) {
            y += 10000000d;
        }
        dst[0] = x;
        dst[1] = y;
        return dst;
    }

    @Override
    public double[] unproject(double easting, double northing, double[] dst) {
        // Removes the false easting and, for southern zones, the false northing, undoing project.
        double x = easting - 500000d;
        double y = north ? northing : northing - 10000000d;
        double m = y / K0;
        // Rectifying latitude: the arc length divided by the first coefficient of meridionalArc's
        // series.
        double mu = m / (A * (1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * E2 * E2 * E2 / 256));
        double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
        // Footpoint latitude, where the meridian arc equals m; the series in e1 inverts
        // meridionalArc.
        double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
                + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
        double sin = Math.sin(phi1), cos = Math.cos(phi1), tan = Math.tan(phi1);
        double n1 = A / Math.sqrt(1 - E2 * sin * sin);
        double t1 = tan * tan;
        double c1 = EP2 * cos * cos;
        // Radius of curvature in the meridian at the footpoint; n1 is the radius in the prime
        // vertical.
        double r1 = A * (1 - E2) / Math.pow(1 - E2 * sin * sin, 1.5);
        // Scaled easting; lat and lon are series in its powers.
        double d = x / (n1 * K0);
        double lat = phi1 - (n1 * tan / r1) * (d * d / 2 - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * Math.pow(d, 4) / 24
                + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
        double lon = centralMeridian() + (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
                + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;
        // Unlike project, dst receives {lat, lon} in degrees.
        dst[0] = Math.toDegrees(lat);
        dst[1] = Math.toDegrees(lon);
        return dst;
    }
}
