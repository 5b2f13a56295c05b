package unnamed;

/**
 * Only the owner is set at construction. The extents and scale are filled in afterwards.
 */
public class Bounds {
    public double minX, minY, maxX, maxY;
    public final TrackPoint owner;

    public Bounds(TrackPoint trackPoint) {
        owner = trackPoint;
    }

    public double scale;

    /** For a route point: distances from the route start, to the next point and to the route end. */
    public double distanceFromStart, distanceToNext, distanceToEnd;
}
