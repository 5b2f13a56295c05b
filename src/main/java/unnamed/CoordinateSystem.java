package unnamed;

/**
 * A geodetic datum: an ellipsoid plus the shift (dx, dy, dz, metres) of its centre from WGS84.
 * Positions are moved between WGS84 and the datum with the abridged Molodensky formulas.
 */
public class CoordinateSystem {

    private static final double WGS84_A = 6378137.0d;
    private static final double WGS84_F = 1 / 298.257223563d;

    public final String name;
    public final String region;
    public final String description;
    public final Ellipsoid ellipsoid;
    public final double dx;
    public final double dy;
    public final double dz;

    public CoordinateSystem(String name, String region, Ellipsoid ellipsoid, double dx, double dy, double dz) {
        this.name = name;
        this.region = region;
        this.description = region;
        this.ellipsoid = ellipsoid;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public boolean isWgs84() {
        return dx == 0 && dy == 0 && dz == 0 && ellipsoid == Ellipsoid.WGS84;
    }

    /**
     * WGS84 (lat, lon) to this datum; dst[0] latitude, dst[1] longitude. dst is returned.
     */
    public double[] toDatumFrame(double lat, double lon, double[] dst) {
        if (isWgs84()) {
            dst[0] = lat;
            dst[1] = lon;
            return dst;
        }
        double a = datumA();
        double f = datumF();
        return molodensky(lat, lon, WGS84_A, WGS84_F, a - WGS84_A, f - WGS84_F, -dx, -dy, -dz, dst);
    }

    /**
     * This datum's (lat, lon) to WGS84; dst[0] latitude, dst[1] longitude. dst is returned.
     */
    public double[] fromDatumFrame(double lat, double lon, double[] dst) {
        if (isWgs84()) {
            dst[0] = lat;
            dst[1] = lon;
            return dst;
        }
        double a = datumA();
        double f = datumF();
        return molodensky(lat, lon, a, f, WGS84_A - a, WGS84_F - f, dx, dy, dz, dst);
    }

    /**
     * in = WGS84 {lat, lon}; out gets the position in this datum.
     */
    public double[] fromWgs84(double[] in, double[] out) {
        return toDatumFrame(in[0], in[1], out);
    }

    private double datumA() {
        return ellipsoid == null ? WGS84_A : ellipsoid.semiMajorAxis();
    }

    private double datumF() {
        return ellipsoid == null ? WGS84_F : ellipsoid.flattening();
    }

    /**
     * Abridged Molodensky: (a, f) is the source ellipsoid, da and df are target minus source,
     * (tx, ty, tz) the shift from source to target centre.
     */
    private static double[] molodensky(double lat, double lon, double a, double f, double da, double df,
                                       double tx, double ty, double tz, double[] dst) {
        double phi = Math.toRadians(lat);
        double lam = Math.toRadians(lon);
        double sinPhi = Math.sin(phi), cosPhi = Math.cos(phi);
        double sinLam = Math.sin(lam), cosLam = Math.cos(lam);
        double e2 = 2 * f - f * f;
        double w = Math.sqrt(1 - e2 * sinPhi * sinPhi);
        double rn = a / w;
        double rm = a * (1 - e2) / (w * w * w);
        double dPhi = (-tx * sinPhi * cosLam - ty * sinPhi * sinLam + tz * cosPhi
                + (a * df + f * da) * Math.sin(2 * phi)) / rm;
        double dLam = (-tx * sinLam + ty * cosLam) / (rn * cosPhi);
        dst[0] = lat + Math.toDegrees(dPhi);
        dst[1] = lon + Math.toDegrees(dLam);
        return dst;
    }

    @Override
    public String toString() {
        return name + ":" + region;
    }
}
