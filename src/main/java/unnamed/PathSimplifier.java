/*
 * Simplifies a track-point array using squared plane distances from the projection. Optionally, a
 * radial pass first drops points close to their predecessor. Douglas-Peucker then keeps the points
 * that deviate from the chord by more than the tolerance. The result is an array of the template's
 * runtime type.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Douglas-Peucker simplification of a line of track points; the plane coordinates come from a
 * {@link PointProjection}. Without high quality a radial-distance pass runs first.
 */
public class PathSimplifier {
    public final TrackPoint[] template;
    public final PointProjection projection;

    public PathSimplifier(TrackPoint[] template, PointProjection projection) {
        this.template = template;
        this.projection = projection;
    }

    public TrackPoint[] simplify(TrackPoint[] points, double tolerance, boolean highQuality) {
        // Null or two-or-fewer points come back as the same array.
        if (points == null || points.length <= 2) return points;
        // Squared so comparisons need no square root: tolerance 2 compares against 4.
        double sqTolerance = tolerance * tolerance;
        List<TrackPoint> list = Arrays.asList(points);
        if (!highQuality) list = radial(list, sqTolerance);
        list = douglasPeucker(list, sqTolerance);
        // Only template's component type is used: a zero-length copy lets toArray allocate an
        // array of that type.
        return list.toArray(Arrays.copyOf(template, 0));
    }

    private double sqDist(TrackPoint a, TrackPoint b) {
        double dx = projection.getX(a) - projection.getX(b);
        double dy = projection.getY(a) - projection.getY(b);
        return dx * dx + dy * dy;
    }

    /**
     * Squared distance from p to segment a-b, with the projection parameter t clamped to the
     * segment. For a=(0,0), b=(10,0), p=(5,3): t=0.5, closest (5,0), result 9.
     */
    private double sqSegDist(TrackPoint p, TrackPoint a, TrackPoint b) {
        double x = projection.getX(a), y = projection.getY(a);
        double dx = projection.getX(b) - x, dy = projection.getY(b) - y;
        // A zero-length segment leaves x,y at a, giving the plain distance to a.
        if (dx != 0 || dy != 0) {
            double t = ((projection.getX(p) - x) * dx + (projection.getY(p) - y) * dy) / (dx * dx + dy * dy);
            if (t > 1) {
                x = projection.getX(b);
                y = projection.getY(b);
            } else if (t > 0) {
                x += dx * t;
                y += dy * t;
            }
        }
        dx = projection.getX(p) - x;
        dy = projection.getY(p) - y;
        return dx * dx + dy * dy;
    }

    private List<TrackPoint> radial(List<TrackPoint> points, double sqTolerance) {
        List<TrackPoint> out = new ArrayList<>();
        TrackPoint prev = points.get(0);
        out.add(prev);
        TrackPoint point = prev;
        for (int i = 1; i < points.size(); i++) {
            point = points.get(i);
            if (sqDist(point, prev) > sqTolerance) {
                out.add(point);
                prev = point;
            }
        }
        // Ensures the last point survives even when it lies within tolerance of the last kept one.
        if (prev != point) out.add(point);
        return out;
    }

    private List<TrackPoint> douglasPeucker(List<TrackPoint> points, double sqTolerance) {
        int last = points.size() - 1;
        boolean[] keep = new boolean[points.size()];
        // Both endpoints are always kept.
        keep[0] = keep[last] = true;
        step(points, 0, last, sqTolerance, keep);
        List<TrackPoint> out = new ArrayList<>();
        for (int i = 0; i <= last; i++) if (keep[i]) out.add(points.get(i));
        return out;
    }

    private void step(List<TrackPoint> points, int first, int last, double sqTolerance, boolean[] keep) {
        // Starting at the tolerance means only a point strictly farther away splits the range.
        double maxSqDist = sqTolerance;
        int index = -1;
        for (int i = first + 1; i < last; i++) {
            double d = sqSegDist(points.get(i), points.get(first), points.get(last));
            if (d > maxSqDist) {
                index = i;
                maxSqDist = d;
            }
        }
        if (index >= 0) {
            keep[index] = true;
            // Recurses only into sub-ranges that still have interior points.
            if (index - first > 1) step(points, first, index, sqTolerance, keep);
            if (last - index > 1) step(points, index, last, sqTolerance, keep);
        }
    }
}
