package unnamed;

/**
 * Rectangle tests on coordinates.
 */
public class RectangleMath {

    /** Whether the first rectangle contains the second, edges included. */
    public static boolean contains(double minX1, double minY1, double maxX1, double maxY1,
                                   double minX2, double minY2, double maxX2, double maxY2) {
        return minX1 <= minX2 && maxX1 >= maxX2 && minY1 <= minY2 && maxY1 >= maxY2;
    }
}
