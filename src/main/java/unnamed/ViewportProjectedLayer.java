/*
 * Builds a projection from a coordinate system and a zoom range, then passes two scalar bounds and
 * three arrays of right, bottom and aspect values to calibrate. The constructor sets the
 * projection field before it calls calibrate.
 */
package unnamed;

public class ViewportProjectedLayer extends ProjectionBase {

    public ViewportProjectedLayer(double left,
                                  double top, double[] right, double[] bottom,
                                  double[] aspectRatio,
                                  CoordinateSystem coordinateSystem,
                                  double zoomMin,
                                  double zoomMax) {
        initProjection(coordinateSystem, zoomMin, zoomMax);

        calibrate(left, top, right, bottom, aspectRatio);
    }

    /**
     * Replaces any existing projection with a new one on each call.
     */
    public final void initProjection(CoordinateSystem coordinateSystem,
                                  double zoomMin, double zoomMax) {
        projection = new CoordinateProjection(coordinateSystem, zoomMin, zoomMax);
    }

}
