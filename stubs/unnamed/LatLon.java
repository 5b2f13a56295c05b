/* Stand-in for the Mapsforge LatLong (renamed): a geographic position in degrees. */
package unnamed;

public class LatLon {

	public final double latitude;
	public final double longitude;

	public LatLon(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
