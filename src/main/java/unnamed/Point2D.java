/*
 * Holds a fixed x and y, and derives distances and shifted copies from them. equals and hashCode
 * both work on the raw bits of each coordinate, so they agree with each other.
 */
package unnamed;

/**
 * An immutable point in a plane (pixels or metres), compared by its coordinates.
 */
public class Point2D {
    public final double x;
    public final double y;

    public Point2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double distanceTo(Point2D other) {
        return Math.hypot(this.x - other.x, this.y - other.y);
    }

    public Point2D offset(double dx, double dy) {
        // A zero shift returns this same object instead of a copy, which is possible because the
        // fields are final.
        if (dx == 0 && dy == 0) return this;
        return new Point2D(this.x + dx, this.y + dy);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Point2D)) return false;
        Point2D other = (Point2D) obj;
        // Comparing bits makes NaN equal to NaN and tells 0.0 apart from -0.0, unlike ==.
        return Double.doubleToLongBits(this.x) == Double.doubleToLongBits(other.x)
                && Double.doubleToLongBits(this.y) == Double.doubleToLongBits(other.y);
    }

    @Override
    public int hashCode() {
        long bx = Double.doubleToLongBits(x);
        long by = Double.doubleToLongBits(y);
        return 31 * (31 + (int) (bx ^ (bx >>> 32))) + (int) (by ^ (by >>> 32));
    }

    @Override
    public String toString() {
        return "x=" + x + ", y=" + y;
    }
}
