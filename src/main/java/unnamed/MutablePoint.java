package unnamed;

/**
 * A latitude/longitude that is filled in later.
 */
public class MutablePoint {

    public double lat;
    public double lon;

    public MutablePoint() {
    }
}
