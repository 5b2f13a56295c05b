package unnamed;

/**
 * Projection whose origin is set to (0, 0) before {@link #calibrate} is applied.
 */
public class GeoPolygon extends ProjectionBase {

    public GeoPolygon(double resY, double dMapTilt, double[] source, double[] destination, double[] errors) {
        // The origin must be reset to (0, 0) before calibrate runs, so the calibration starts from
        // that origin.
        initCenter();
        calibrate(resY, dMapTilt, source, destination, errors);
    }

    public final void initCenter() {
        this.projection = new LatLng(0.0, 0.0);
    }
}
