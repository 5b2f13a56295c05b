package unnamed;

/**
 * A calibration point: geographic longitude, or UTM zone and easting (NaN when not given).
 */
public class MapPoint {

    public double longitude = Double.NaN;
    public double easting = Double.NaN;
    public String zone;
}
