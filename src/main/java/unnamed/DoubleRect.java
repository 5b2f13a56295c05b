/*
 * Immutable axis-aligned rectangle in double coordinates, kept so that left <= right and top <=
 * bottom, where top is the smaller y value. It is built from four edges or as the bounding box of
 * four points, and checkCoordinates enforces the ordering on construction. Derived rectangles come
 * from expand, offset and clampMagnitude, each of which builds a new instance through the checking
 * constructor or returns this unchanged. Equality and hashing use the exact bit patterns of the
 * four edges.
 */
package unnamed;

import java.io.Serializable;

public class DoubleRect implements Serializable {

    public final double left;
    public final double top;
    public final double right;
    public final double bottom;

    /**
     * Throws IllegalArgumentException when edges cross; equal edges are allowed, giving zero width
     * or height.
     */
    public DoubleRect(double left, double top, double right, double bottom) {
        checkCoordinates(left, top, right, bottom);
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public DoubleRect(Point2D p1, Point2D p2, Point2D p3, Point2D p4) {
        this.left = minOf4(p1.x, p2.x, p3.x, p4.x);
        this.right = maxOf4(p1.x, p2.x, p3.x, p4.x);
        this.bottom = maxOf4(p1.y, p2.y, p3.y, p4.y);
        // top takes the smallest y and bottom the largest, for example points with y values 4, 9,
        // 2 and 7 give top 2 and bottom 9.
        this.top = minOf4(p1.y, p2.y, p3.y, p4.y);
        checkCoordinates(this.left, this.top, this.right, this.bottom);
    }

    public static void checkCoordinates(double left, double top, double right, double bottom) {
        // A NaN coordinate passes both checks, because every comparison with NaN is false.
        if (left > right) {
            throw new IllegalArgumentException("left: " + left + ", right: " + right);
        } else if (top > bottom) {
            throw new IllegalArgumentException("top: " + top + ", bottom: " + bottom);
        }
    }

    /**
     * Example: maxOf4(1, 5, 3, 2) keeps 5 after b, sees 3 and 2 as smaller, and returns 5.
     */
    public static double maxOf4(double a, double b, double c, double d) {
        double max = a;
        if (b > max) {
            max = b;
        }
        if (c > max) {
            max = c;
        }
        if (d > max) {
            return d;
        }
        return max;
    }

    public static double minOf4(double a, double b, double c, double d) {
        double min = a;
        if (b < min) {
            min = b;
        }
        if (c < min) {
            min = c;
        }
        if (d < min) {
            return d;
        }
        return min;
    }

    /**
     * When the box is wider or taller than the limits, clamps each edge
     * to the given magnitude around zero.
     */
    public DoubleRect clampMagnitude(double xLimit, double yLimit) {
        // When neither size exceeds its limit, the same instance is returned. Otherwise each edge
        // is clamped on its own, keeping its sign: with left -300, right 50 and xLimit 100, the
        // width 350 triggers clamping, left becomes -100 and right stays 50.
        if (getWidth() > xLimit || getHeight() > yLimit) {
            double left = Math.abs(this.left) > xLimit
                    ? Math.signum(this.left) * xLimit
                    : this.left;
            double top = Math.abs(this.top) > yLimit
                    ? Math.signum(this.top) * yLimit
                    : this.top;
            double right = Math.abs(this.right) > xLimit
                    ? Math.signum(this.right) * xLimit
                    : this.right;
            return new DoubleRect(
                    left,
                    top,
                    right,
                    (Math.abs(this.bottom) > yLimit)
                            ? Math.signum(this.bottom) * yLimit
                            : this.bottom
            );
        }
        return this;
    }

    /**
     * Expand the bounding box by the given amounts on each edge
     */
    public DoubleRect expand(double leftH, double topV, double rightH, double bottomV) {
        // Negative amounts shrink the box; if the edges then cross, the constructor throws.
        return new DoubleRect(this.left - leftH, this.top - topV, this.right + rightH, this.bottom + bottomV);
    }

    /**
     * @noinspection RedundantIfStatement
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DoubleRect)) {
            return false;
        }
        DoubleRect doubleRect = (DoubleRect) obj;
        // Comparing bit patterns makes NaN equal to NaN and 0.0 different from -0.0, unlike ==.
        if (Double.doubleToLongBits(this.left) != Double.doubleToLongBits(doubleRect.left)) {
            return false;
        }
        if (Double.doubleToLongBits(this.top) != Double.doubleToLongBits(doubleRect.top)) {
            return false;
        }
        if (Double.doubleToLongBits(this.right) != Double.doubleToLongBits(doubleRect.right)) {
            return false;
        }
        if (Double.doubleToLongBits(this.bottom) != Double.doubleToLongBits(doubleRect.bottom)) {
            return false;
        }
        return true;
    }

    public double getHeight() {
        return this.bottom - this.top;
    }

    @Override
    public int hashCode() {
        long doubleToLongBits = Double.doubleToLongBits(this.left);
        long doubleToLongBits2 = Double.doubleToLongBits(this.top);
        long doubleToLongBits3 = Double.doubleToLongBits(this.right);
        long doubleToLongBits4 = Double.doubleToLongBits(this.bottom);
        // Folds each edge's bit pattern as Double.hashCode does, with a 31 multiplier, so it
        // agrees with equals.
        return ((((int) (doubleToLongBits ^ (doubleToLongBits >>> 32)) + 31) * 31
                + (int) (doubleToLongBits2 ^ (doubleToLongBits2 >>> 32))) * 31
                + (int) (doubleToLongBits3 ^ (doubleToLongBits3 >>> 32))) * 31
                + (int) (doubleToLongBits4 ^ (doubleToLongBits4 >>> 32));
    }

    public double getWidth() {
        return this.right - this.left;
    }

    public boolean intersects(DoubleRect doubleRect) {
        if (doubleRect == null) {
            return false;
        }
        if (this == doubleRect) {
            return true;
        }
        // Uses <=, so rectangles that only share an edge or a corner count as intersecting.
        return this.left <= doubleRect.right
                && doubleRect.left <= this.right
                && this.top <= doubleRect.bottom
                && doubleRect.top <= this.bottom;
    }

    public DoubleRect offset(Point2D point2D) {
        // A zero offset returns this instance instead of an equal copy.
        if (point2D.x == 0.0d && point2D.y == 0.0d) {
            return this;
        }
        return new DoubleRect(
                this.left + point2D.x,
                this.top + point2D.y,
                this.right + point2D.x,
                this.bottom + point2D.y
        );
    }

    @Override
    public String toString() {
        return "left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom;
    }
}
