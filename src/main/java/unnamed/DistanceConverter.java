package unnamed;

/**
 * Turns a distance in metres into the kilometres the POI lists show.
 */
public abstract class DistanceConverter {
    public static double convert(double metres) {
        return metres / 1000.0;
    }
}
