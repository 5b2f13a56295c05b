/*
 * Immutable coordinate pair set once in the constructor. Neither value is range-checked.
 */
package unnamed;

/** A WGS84 position of an OpenStreetMap node. */
public class LatLonPoint {
    private final double latitude;
    private final double longitude;

    public LatLonPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
