/*
 * An immutable point with value equality and an x-then-y ordering, so it can key both hash and
 * sorted collections.
 */
package unnamed;

/** A point of the map plane (x, y); ordered by x, then y. */
public class Geometry2 implements Comparable<Geometry2> {

	public final double x;
	public final double y;

	public Geometry2(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public int compareTo(Geometry2 other) {
		// Double.compare makes NaN equal to NaN and puts -0.0 below 0.0, the same rule that equals
		// and hashCode follow.
		int c = Double.compare(x, other.x);
		return c != 0 ? c : Double.compare(y, other.y);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Geometry2)) return false;
		Geometry2 p = (Geometry2) o;
		return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(x) * 31 + Double.hashCode(y);
	}

	@Override
	public String toString() {
		return "x=" + x + ", y=" + y;
	}
}
