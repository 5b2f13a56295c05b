/*
 * Builds a projection from a coordinate system, a center given in degrees, false easting and
 * northing, and a resolution. The constructor sets the projection first and then calls calibrate
 * with the reference x, y and coordinate arrays.
 */
package unnamed;

public class GeodesicProjection extends ProjectionBase{
	public GeodesicProjection(double x, double y, double[] lats, double[] lons, double[] z,
							  CoordinateSystem coordinateSystem, double latCenter, double lonCenter,
							  double falseEast, double falseNorth, double res) {
		setProjection(coordinateSystem, latCenter, lonCenter, falseEast, falseNorth, res);
		calibrate(x, y, lats, lons, z);
	}

	/**
	 * Being final, this cannot be overridden, so the call made from the constructor always runs
	 * this code.
	 */
	public final void setProjection(CoordinateSystem coordinateSystem, double latCenter, double lonCenter,
							   double falseEast, double falseNorth, double res) {
		// The center latitude and longitude are converted from degrees to radians here; the
		// offsets and the resolution pass through unchanged.
		projection = new ProjectionTransform(coordinateSystem,
				Math.toRadians(latCenter),
				Math.toRadians(lonCenter),
				falseEast,
				falseNorth,
				res);

	}
}
