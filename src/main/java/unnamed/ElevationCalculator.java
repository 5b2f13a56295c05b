package unnamed;

/**
 * Elevation gain and loss of a stretch of track.
 */
public class ElevationCalculator {

    /** Accumulated ascent and descent, in metres. */
    public interface ElevationTotals {
        double getTotalAscent();

        double getTotalDescent();
    }
}
