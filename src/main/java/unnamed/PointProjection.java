package unnamed;

/**
 * Gives the plane coordinates of a point, for geometry done on any point type.
 */
public interface PointProjection {
    double getX(Object point);

    double getY(Object point);
}
