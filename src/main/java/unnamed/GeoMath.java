package unnamed;

/** Small geometry helpers: great-circle distance, turn orientation, UTM zone. */
public class GeoMath {

	/** Metres between two latitude/longitude points. */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		return GeoUtils.distance(lat1, lon1, lat2, lon2);
	}

	/**
	 * Orientation of c relative to the line a to b: 1 counter-clockwise (left turn), -1
	 * clockwise, 0 collinear.
	 */
	public static int orientation(Coordinate a, Coordinate b, Coordinate c) {
		double cross = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
		return cross > 0 ? 1 : cross < 0 ? -1 : 0;
	}

	public static int zoneForLongitude(double lon) {
		return GeoUtils.utmZoneForLongitude(lon);
	}
}
