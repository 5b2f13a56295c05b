package unnamed;

/**
 * A vertex of a shapefile record.
 */
public class ShapePoint {
    public final double x;
    public final double y;

    public ShapePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
