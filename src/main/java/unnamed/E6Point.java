/*
 * Holds an immutable latitude and longitude as integer millionths of a degree.
 */
package unnamed;

/**
 * A point in microdegrees.
 */
public class E6Point {

    public final int latitudeE6;
    public final int longitudeE6;

    public E6Point(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }
}
