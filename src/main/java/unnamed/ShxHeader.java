package unnamed;

/**
 * The shape type code a record starts with (1 point, 3 polyline, 5 polygon, ...).
 */
public class ShxHeader {
    public final int shapeType;

    public ShxHeader(int shapeType) {
        this.shapeType = shapeType;
    }
}
