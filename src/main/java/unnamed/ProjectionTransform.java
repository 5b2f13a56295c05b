/*
 * The forward step measures the angular distance c and the bearing from the centre and scales c by
 * the sphere radius. The inverse step takes them back from the length and direction of the offset
 * from the false origin.
 */
package unnamed;

/**
 * Azimuthal equidistant projection (sphere) around a centre: a point goes to its distance and
 * direction from the centre, in units of res metres, shifted by the false easting/northing.
 * The centre is given in radians.
 */
public class ProjectionTransform extends Projection {

    private static final double R = 6371008.8d;

    public final double lat0;
    public final double lon0;
    public final double falseEast;
    public final double falseNorth;
    public final double res;

    public ProjectionTransform(CoordinateSystem datum, double lat0, double lon0, double falseEast, double falseNorth, double res) {
        super(datum);
        this.lat0 = lat0;
        this.lon0 = lon0;
        this.falseEast = falseEast;
        this.falseNorth = falseNorth;
        // A res of zero would divide by zero in project, so it falls back to 1 metre per unit.
        this.res = res == 0 ? 1 : res;
    }

    @Override
    public double[] project(double lat, double lon, double[] dst) {
        double phi = Math.toRadians(lat), dl = Math.toRadians(lon) - lon0;
        double cosC = Math.sin(lat0) * Math.sin(phi) + Math.cos(lat0) * Math.cos(phi) * Math.cos(dl);
        // Rounding can push cosC just past plus or minus 1, where acos gives NaN, so it is clamped
        // first.
        double c = Math.acos(Math.max(-1, Math.min(1, cosC)));
        // c divided by sin c stretches distances to their true length; at the centre c is 0 and
        // its limit is 1.
        double k = c == 0 ? 1 : c / Math.sin(c);
        double x = R * k * Math.cos(phi) * Math.sin(dl);
        double y = R * k * (Math.cos(lat0) * Math.sin(phi) - Math.sin(lat0) * Math.cos(phi) * Math.cos(dl));
        dst[0] = falseEast + x / res;
        dst[1] = falseNorth + y / res;
        return dst;
    }

    @Override
    public double[] unproject(double x, double y, double[] dst) {
        double px = (x - falseEast) * res, py = (y - falseNorth) * res;
        double rho = Math.hypot(px, py);
        // At the centre the direction is undefined and the formulas below would divide by zero, so
        // the centre is returned, converted to degrees.
        if (rho == 0) {
            dst[0] = Math.toDegrees(lat0);
            dst[1] = Math.toDegrees(lon0);
            return dst;
        }
        double c = rho / R;
        double phi = Math.asin(Math.cos(c) * Math.sin(lat0) + py * Math.sin(c) * Math.cos(lat0) / rho);
        double lam = lon0 + Math.atan2(px * Math.sin(c), rho * Math.cos(lat0) * Math.cos(c) - py * Math.sin(lat0) * Math.sin(c));
        dst[0] = Math.toDegrees(phi);
        // Adding lon0 can take the angle past 180 degrees, so it is wrapped back into range.
        dst[1] = normalizeLongitude(Math.toDegrees(lam));
        return dst;
    }

    @Override
    public boolean isSpherical() {
        return true;
    }
}
