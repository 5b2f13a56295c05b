package unnamed;

/**
 * Use to compare component orientation
 */
public abstract class GeoComparator {

    /**
     * Delegates unchanged to GeoMath.orientation, with the arguments in the same order.
     */
    public static int compare(Coordinate a, Coordinate b, Coordinate c) {
        return GeoMath.orientation(a, b, c);
    }

}
