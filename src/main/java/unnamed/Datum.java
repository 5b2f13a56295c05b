package unnamed;

/**
 * A named datum of the datum list (name + region identify it; see DatumRegistry).
 */
public class Datum extends CoordinateSystem {

    public Datum(String name, String region, Ellipsoid ellipsoid, double dx, double dy, double dz) {
        super(name, region, ellipsoid, dx, dy, dz);
    }

    /**
     * The default datum, WGS 84: no shift.
     */
    public static class Wgs84 extends Datum {

        public Wgs84() {
            super("WGS 84", "Global Definition", Ellipsoid.WGS84, 0, 0, 0);
        }
    }
}
