/*
 * An immutable latitude/longitude box whose constructor sorts each pair, so min is never above max
 * whatever the argument order.
 */
package unnamed;

/**
 * A latitude/longitude box.
 */
public class Frame {

    public final double minLatitude;
    public final double minLongitude;
    public final double maxLatitude;
    public final double maxLongitude;

    public Frame(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        // Example: Frame(10, 5, 2, 7) stores latitudes 2..10 and longitudes 5..7.
        this.minLatitude = Math.min(minLatitude, maxLatitude);
        this.maxLatitude = Math.max(minLatitude, maxLatitude);
        this.minLongitude = Math.min(minLongitude, maxLongitude);
        this.maxLongitude = Math.max(minLongitude, maxLongitude);
    }

    /** The centre (x = longitude, y = latitude). */
    public Geometry2 getCenter() {
        // Plain average of the bounds: the box above gives x 6, y 6.
        return new Geometry2((minLongitude + maxLongitude) / 2, (minLatitude + maxLatitude) / 2);
    }
}
