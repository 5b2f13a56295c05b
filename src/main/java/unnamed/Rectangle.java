/*
 * Immutable axis-aligned rectangle given by its minimum and maximum corners. It serves as its own
 * Bounds, geometry and rectangle form. Because the constructor rejects inverted corners, width and
 * height are never negative, and area, perimeter and intersection all come straight from the four
 * fields.
 */
package unnamed;

public final class Rectangle implements Bounds {

    public final double minX;
    public final double minY;
    public final double maxX;
    public final double maxY;

    public Rectangle(double minX, double minY, double maxX, double maxY) {
        // Equal minimum and maximum pass these checks, so zero-width or zero-height rectangles are
        // allowed.
        Preconditions.checkArgument(maxX >= minX);
        Preconditions.checkArgument(maxY >= minY);
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * Creates a rectangle from its minimum and maximum corners.
     */
    public static Rectangle of(double min2, double min3, double max2, double max3) {
        return new Rectangle(min2, min3, max2, max3);
    }

    /**
     * If either value is NaN, t1 < t2 is false, so max returns t1 and min returns t2. For example,
     * max(NaN, 1) is NaN and min(NaN, 1) is 1.
     */
    public static double max(double t1, double t2) {
        if (t1 < t2) {
            return t2;
        } else {
            return t1;
        }
    }

    public static double min(double t1, double t2) {
        if (t1 < t2) {
            return t1;
        } else {
            return t2;
        }
    }

    @Override
    public Geometry asGeometry() {
        return this;
    }

    @Override
    public double maxX() {
        return maxX;
    }

    @Override
    public double perimeter() {
        // For (0,0,3,2) this gives 3·2 + 2·2 = 10.
        return (maxX - minX) * 2 + (maxY - minY) * 2;
    }

    @Override
    public boolean equals(Object obj) {
        // other is null-checked, so a null from asClass makes the objects unequal; otherwise all
        // four coordinates must match.
        Rectangle other = TypeUtils.asClass(obj, Rectangle.class);
        return other != null && ObjectUtils2.equal(minX, other.minX) && ObjectUtils2.equal(maxX, other.maxX) && ObjectUtils2.equal(minY, other.minY) && ObjectUtils2.equal(maxY, other.maxY);
    }

    @Override
    public Bounds intersection(Bounds r) {
        // Takes the larger minimums and smaller maximums: (0,0,2,2) with (1,1,3,3) gives
        // (1,1,2,2).
        return new Rectangle(max(minX, r.minX()), max(minY, r.minY()), min(maxX, r.maxX()), min(maxY, r.maxY()));
    }

    @Override
    public double minY() {
        return minY;
    }

    @Override
    public int hashCode() {
        return ObjectUtils2.hash(minX, minY, maxX, maxY);
    }

    @Override
    public Bounds asRectangle() {
        return this;
    }

    @Override
    public double maxY() {
        return maxY;
    }

    @Override
    public boolean contains(Bounds r) {
        return RectangleMath.contains(minX, minY, maxX, maxY, r.minX(), r.minY(), r.maxX(), r.maxY());
    }

    @Override
    public double minX() {
        return minX;
    }

    @Override
    public boolean isRectangle() {
        return true;
    }

    /**
     * Returns the Rectangle's area.
     * 
     * @return the Rectangle's area
     * @see Bounds#area()
     */
    @Override
    public double area() {
        // For (1,1,4,3) this gives 3 × 2 = 6.
        return (maxX - minX) * (maxY - minY);
    }

    @Override
    public String toString() {
        return "Rectangle [x1=" + minX + ", y1=" + minY + ", x2=" + maxX + ", y2=" + maxY + "]";
    }

}
