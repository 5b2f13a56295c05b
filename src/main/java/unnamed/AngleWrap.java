package unnamed;

/**
 * Longitude wrapping.
 */
public class AngleWrap {

    /** Wraps an angle in degrees to [-180, 180). */
    public static double normalize(double deg) {
        return Projection.normalizeLongitude(deg);
    }
}
