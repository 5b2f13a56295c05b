/*
 * Marker style that always reports the circle shape and carries a center point and a float radius.
 */
package unnamed;

public class CircleMarkerStyle implements MarkerStyle {

    public final Point2D center;

    public final float radius;

    public CircleMarkerStyle(Point2D center, float radius) {
        this.center = center;
        this.radius = radius;
    }

    @Override
    public MarkerShape getShape() {
        return MarkerShape.CIRCLE;
    }
}
