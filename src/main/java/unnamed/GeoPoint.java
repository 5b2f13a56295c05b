package unnamed;

/**
 * A geographic position (latitude, longitude in degrees) and its pixel position (x, y) on the
 * current map level; altitude is in metres. lat/lon name the same
 * values as latitude/longitude: the constructors fill both.
 */
public class GeoPoint implements Cloneable {

	public int x;
	public int y;
	public double latitude;
	public double longitude;
	public double lat;
	public double lon;
	public float altitude;

	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.lat = latitude;
		this.lon = longitude;
	}

	/** Longitude first, as every caller passes them. */
	public GeoPoint(int x, int y, double longitude, double latitude, float altitude) {
		this(latitude, longitude);
		this.x = x;
		this.y = y;
		this.altitude = altitude;
	}

	/** Recomputes the pixel position for the map level whose projection is given; out gets x, y. */
	public void updateBounds(CoefficientProvider coefficientProvider, int[] out) {
		coefficientProvider.getTransformedInts(latitude, longitude, out);
		x = out[0];
		y = out[1];
	}

	@Override
	public GeoPoint clone() {
		try {
			return (GeoPoint) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
