package unnamed;

/**
 * Spherical geodesy on the mean Earth radius (distances in metres, angles in degrees), Vincenty's
 * direct solution on an ellipsoid, and grid helpers.
 */
public class GeoUtils {

	public static final double EARTH_RADIUS = 6371008.8d;

	/** Great-circle (haversine) distance in metres. */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double phi1 = Math.toRadians(lat1);
		double phi2 = Math.toRadians(lat2);
		double dPhi = phi2 - phi1;
		double dLambda = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
				+ Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
		return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
		return distance(lat1, lon1, lat2, lon2);
	}

	/** Initial great-circle bearing from point 1 to point 2, 0..360 clockwise from north. */
	public static double bearing(double lat1, double lon1, double lat2, double lon2) {
		double phi1 = Math.toRadians(lat1);
		double phi2 = Math.toRadians(lat2);
		double dLambda = Math.toRadians(lon2 - lon1);
		double y = Math.sin(dLambda) * Math.cos(phi2);
		double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLambda);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	/** The point reached going distance metres from (lat, lon) on the bearing: {lat, lon}. */
	public static double[] destination(double lat, double lon, double bearing, double distance) {
		double delta = distance / EARTH_RADIUS;
		double theta = Math.toRadians(bearing);
		double phi1 = Math.toRadians(lat);
		double lambda1 = Math.toRadians(lon);
		double phi2 = Math.asin(Math.sin(phi1) * Math.cos(delta) + Math.cos(phi1) * Math.sin(delta) * Math.cos(theta));
		double lambda2 = lambda1 + Math.atan2(Math.sin(theta) * Math.sin(delta) * Math.cos(phi1),
				Math.cos(delta) - Math.sin(phi1) * Math.sin(phi2));
		return new double[]{Math.toDegrees(phi2), normalizeLongitude(Math.toDegrees(lambda2))};
	}

	public static double[] destinationPoint(double lat, double lon, double bearing, double distance) {
		return destination(lat, lon, bearing, distance);
	}

	/**
	 * Vincenty's direct problem on the ellipsoid (a, b semi-axes in metres, f flattening): the
	 * point reached from (lat, lon) on the bearing after distance metres, as {lat, lon}.
	 */
	public static double[] destination(double a, double b, double f, double lat, double lon, double bearing, double distance) {
		double alpha1 = Math.toRadians(bearing);
		double sinAlpha1 = Math.sin(alpha1);
		double cosAlpha1 = Math.cos(alpha1);
		double tanU1 = (1 - f) * Math.tan(Math.toRadians(lat));
		double cosU1 = 1 / Math.sqrt(1 + tanU1 * tanU1);
		double sinU1 = tanU1 * cosU1;
		double sigma1 = Math.atan2(tanU1, cosAlpha1);
		double sinAlpha = cosU1 * sinAlpha1;
		double cosSqAlpha = 1 - sinAlpha * sinAlpha;
		double uSq = cosSqAlpha * (a * a - b * b) / (b * b);
		double aa = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
		double bb = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
		double sigma = distance / (b * aa);
		double sigmaP;
		double cos2SigmaM;
		double sinSigma;
		double cosSigma;
		int iterations = 0;
		do {
			cos2SigmaM = Math.cos(2 * sigma1 + sigma);
			sinSigma = Math.sin(sigma);
			cosSigma = Math.cos(sigma);
			double deltaSigma = bb * sinSigma * (cos2SigmaM + bb / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
					- bb / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
			sigmaP = sigma;
			sigma = distance / (b * aa) + deltaSigma;
		} while (Math.abs(sigma - sigmaP) > 1e-12 && ++iterations < 200);
		cos2SigmaM = Math.cos(2 * sigma1 + sigma);
		sinSigma = Math.sin(sigma);
		cosSigma = Math.cos(sigma);
		double tmp = sinU1 * sinSigma - cosU1 * cosSigma * cosAlpha1;
		double phi2 = Math.atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosAlpha1,
				(1 - f) * Math.sqrt(sinAlpha * sinAlpha + tmp * tmp));
		double lambda = Math.atan2(sinSigma * sinAlpha1, cosU1 * cosSigma - sinU1 * sinSigma * cosAlpha1);
		double c = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));
		double l = lambda - (1 - c) * f * sinAlpha
				* (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
		return new double[]{Math.toDegrees(phi2), normalizeLongitude(lon + Math.toDegrees(l))};
	}

	/** Longitude scale at the point, for {@link #approximateDistance}. */
	public static double distanceFactor(double lat, double lon) {
		return Math.cos(Math.toRadians(lat));
	}

	/** Equirectangular distance in metres: cheap, good for short distances and comparisons. */
	public static double approximateDistance(double lat1, double lon1, double lat2, double lon2, double factor) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1) * factor;
		return EARTH_RADIUS * Math.sqrt(dLat * dLat + dLon * dLon);
	}

	/**
	 * Grid convergence at the point for the converter's projection, in degrees: the angle from
	 * true north to grid north, clockwise. 0 for a converter that is not a projection.
	 */
	public static float projectedValue(CoordinateConverter converter, double lat, double lon) {
		if (!(converter instanceof Projection)) return 0f;
		Projection projection = (Projection) converter;
		double delta = lat < 89.99 ? 0.001 : -0.001;
		double[] p0 = projection.project(lat, lon, new double[2]);
		double[] p1 = projection.project(lat + delta, lon, new double[2]);
		double dx = (p1[0] - p0[0]) * Math.signum(delta);
		double dy = (p1[1] - p0[1]) * Math.signum(delta);
		return (float) -Math.toDegrees(Math.atan2(dx, dy));
	}

	/** UTM zone 1..60 of the longitude. */
	public static int utmZoneForLongitude(double lon) {
		int zone = (int) Math.floor((normalizeLongitude(lon) + 180) / 6) + 1;
		return Math.min(Math.max(zone, 1), 60);
	}

	private static double normalizeLongitude(double lon) {
		double l = (lon + 180) % 360;
		if (l < 0) l += 360;
		return l - 180;
	}
}
