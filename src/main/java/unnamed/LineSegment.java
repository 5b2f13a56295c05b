/*
 * Immutable segment between two points, with equality and hashing by both endpoints in order. It
 * gives the signed angle between two segments, its length, and a point at a given distance along
 * it.
 */
package unnamed;

public final class LineSegment {
    public final Point2D start;
    public final Point2D end;

    public LineSegment(Point2D pointMeters, Point2D pointMeters2) {
        this.start = pointMeters;
        this.end = pointMeters2;
    }

    public double angleBetween(LineSegment that) {
        // Each angle is that of the vector from end to start; the difference is brought into the
        // range -180 to 180. Example: (0,0)-(1,0) gives 180 and (0,0)-(0,1) gives -90, so 270
        // becomes -90.
        double angle = Math.atan2(this.start.y - this.end.y, this.start.x - this.end.x);
        double otherAngle = Math.atan2(
                that.start.y - that.end.y,
                that.start.x - that.end.x);
        double degrees = Math.toDegrees(angle - otherAngle);
        if (degrees <= -180.0) {
            degrees += 360.0;
        }
        if (degrees >= 180.0) {
            degrees -= 360.0;
        }
        return degrees;
    }

    public double getLength() {
        return this.start.distanceTo(this.end);
    }

    public Point2D pointAtDistance(double d) {
        double pointX;
        // For a vertical segment the distance is added to the lower y value, so it is measured
        // upward whichever endpoint comes first.
        if (this.start.x == this.end.x) {
            if (this.start.y > this.end.y) {
                return new Point2D(this.start.x, this.end.y + d);
            }
            return new Point2D(this.start.x, this.start.y + d);
        }
        double slope = (this.end.y - this.start.y) / (this.end.x - this.start.x);
        // The x step is d divided by sqrt(slope squared + 1); for (0,0) to (3,4) with d = 5 this
        // is 3, giving (3,4).
        double sqrt = Math.sqrt(d * d / (slope * slope + 1.0));
        if (this.end.x < this.start.x) {
            sqrt *= -1.0;
        }
        pointX = this.start.x + sqrt;
        return new Point2D(pointX, this.start.y + (slope * sqrt));
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof LineSegment)) {
            return false;
        }
        LineSegment other = (LineSegment) object;
        return other.start.equals(this.start) && other.end.equals(this.end);
    }

    @Override
    public int hashCode() {
        return (31 + this.start.hashCode()) * 31 + this.end.hashCode();
    }

    @Override
    public String toString() {
        return this.start + " " + this.end;
    }
}
