package unnamed;

/** A plane coordinate (x, y) of the vector geometry code. */
public class Coordinate {

	public double x;
	public double y;

	public Coordinate(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/** Plane distance to the other coordinate. */
	public double distance(Coordinate other) {
		double dx = x - other.x;
		double dy = y - other.y;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/** Same x and y. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Coordinate)) return false;
		Coordinate c = (Coordinate) o;
		return x == c.x && y == c.y;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(x) * 31 + Double.hashCode(y);
	}
}
