package unnamed;

/**
 * One zoom level of a map: its size in pixels and tiles, its four calibration corners (pixel and
 * latitude/longitude) and the pixel/latitude-longitude conversion calibrated from them. zoom,
 * level and value name the level's zoom; pixelLimit is its height.
 */
public class ItemVertex {

	public final MapSource mapSource;
	public int zoom;
	public int level;
	public int value;
	public int width;
	public int height;
	public int pixelLimit;
	public int tilesX;
	public int tilesY;
	/** The tile counts under the names the map controller reads. */
	public int minX;
	public int minY;
	public boolean valid = true;
	public double[] bounds;

	/** Corners: 0 top-left, 1 bottom-right, 2 top-right, 3 bottom-left. */
	private final GeoPoint[] points = new GeoPoint[4];
	private ProjectionBase projection;

	public ItemVertex(MapSource mapSource, int height, int width, int zoom, int tilesX, int tilesY) {
		this.mapSource = mapSource;
		this.height = height;
		this.width = width;
		this.pixelLimit = height;
		this.zoom = zoom;
		this.level = zoom;
		this.value = zoom;
		this.tilesX = tilesX;
		this.tilesY = tilesY;
		this.minX = tilesX;
		this.minY = tilesY;
	}

	/** Corners in the order top-left, bottom-right, top-right, bottom-left; calibrates the level. */
	public void setCalibrationPoints(GeoPoint topLeft, GeoPoint bottomRight, GeoPoint topRight, GeoPoint bottomLeft) {
		points[0] = topLeft;
		points[1] = bottomRight;
		points[2] = topRight;
		points[3] = bottomLeft;
		calibrate();
	}

	private void calibrate() {
		if (points[0] == null || points[2] == null || points[3] == null) return;
		ProjectionBase p = new ProjectionBase() {
		};
		// plain latitude/longitude of the current datum; Web Mercator for the tiled maps
		p.projection = mapSource != null && "MERCATORESFERICA".equals(mapSource.getProjectionName()) ? new TileSystem(zoom, 0, new double[2]) : new Projection(MapSource.getCurrentDatum()) {
		};
		p.calibrate(points[2].x - points[0].x, points[3].y - points[0].y,
				new double[]{points[0].latitude, points[0].longitude},
				new double[]{points[2].latitude, points[2].longitude},
				new double[]{points[3].latitude, points[3].longitude});
		projection = p;
	}

	public GeoPoint getPoint(int index) {
		return points[index];
	}

	public void setBounds(double b0, double b1, double b2, double b3) {
		bounds = new double[]{b0, b1, b2, b3};
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/** The level's pixel/latitude-longitude conversion; null before calibration. */
	public CoefficientProvider getProjection() {
		return projection;
	}

	public CoefficientProvider getCoefficients() {
		return projection;
	}

	public CoefficientProvider getCoefficientProvider() {
		return projection;
	}

	/** Moves the calibration by the given degrees (a map's position correction). */
	public void shiftBy(double dLat, double dLon) {
		for (GeoPoint p : points) {
			if (p == null) continue;
			p.latitude += dLat;
			p.longitude += dLon;
			p.lat = p.latitude;
			p.lon = p.longitude;
		}
		calibrate();
	}

	/** {latitude, longitude} of the level's centre: the mean of its corners. */
	public double[] getCenter() {
		double lat = 0, lon = 0;
		int n = 0;
		for (GeoPoint p : points) {
			if (p == null) continue;
			lat += p.latitude;
			lon += p.longitude;
			n++;
		}
		return n == 0 ? new double[]{0, 0} : new double[]{lat / n, lon / n};
	}

	/**
	 * True when the point falls on the level, at least marginX / marginY pixels inside its
	 * edges.
	 */
	public boolean contains(double lat, double lon, int marginX, int marginY) {
		if (projection == null) return false;
		int[] xy = projection.getTransformedInts(lat, lon, new int[2]);
		return xy[0] >= marginX && xy[0] <= width - marginX && xy[1] >= marginY && xy[1] <= height - marginY;
	}

	public boolean isInside(double lat, double lon, int marginX, int marginY) {
		return contains(lat, lon, marginX, marginY);
	}

	/** Ground metres per pixel at the point (along the pixel rows). */
	public double computeScale(double lat, double lon) {
		if (projection == null) return 0;
		int[] xy = projection.getTransformedInts(lat, lon, new int[2]);
		double[] a = projection.getDoubleArray(xy[0], xy[1], new double[2]);
		double[] b = projection.getDoubleArray(xy[0] + 100, xy[1], new double[2]);
		return GeoUtils.distance(a[0], a[1], b[0], b[1]) / 100.0;
	}

	public double getResolution(double lat, double lon) {
		return computeScale(lat, lon);
	}

	public double getMetersPerPixel(double lat, double lon) {
		return computeScale(lat, lon);
	}

	/**
	 * Angle in degrees, clockwise, from the map's up direction to true north at the point (0 for a
	 * north-up map). px/py is the point's pixel.
	 */
	public float computeAngle(int px, int py, double lat, double lon) {
		if (projection == null) return 0f;
		double[] north = new double[]{lat + 0.01, lon};
		int[] p = projection.getTransformedInts(north[0], north[1], new int[2]);
		double dx = p[0] - px;
		double dy = py - p[1];
		if (dx == 0 && dy == 0) return 0f;
		return (float) Math.toDegrees(Math.atan2(dx, dy));
	}

	/** Ground area covered by the level, in square metres: smaller means a more detailed map. */
	public double getSize() {
		if (points[0] == null || points[2] == null || points[3] == null) return Double.MAX_VALUE;
		double w = GeoUtils.distance(points[0].latitude, points[0].longitude, points[2].latitude, points[2].longitude);
		double h = GeoUtils.distance(points[0].latitude, points[0].longitude, points[3].latitude, points[3].longitude);
		return w * h;
	}
}
