package unnamed;

import java.util.Locale;

/**
 * MGRS grid reference to the metre, e.g. "30T VK 40000 74000": UTM zone and latitude band, the
 * 100 km square letters and the easting/northing inside the square.
 */
public class GridReference {

	private static final String[] COLUMN_SETS = {"ABCDEFGH", "JKLMNPQR", "STUVWXYZ"};
	private static final String ROWS = "ABCDEFGHJKLMNPQRSTUV";

	/** Throws IllegalArgumentException outside 80°S..84°N, where MGRS uses UPS instead. */
	public static String format(double lat, double lon) {
		char band = UtmProjection.latitudeBand(lat);
		if (band == '\0') throw new IllegalArgumentException("latitude outside UTM");
		int zone = GeoUtils.utmZoneForLongitude(lon);
		double[] en = new UtmProjection(zone, lat >= 0).project(lat, lon, new double[2]);
		long easting = (long) Math.floor(en[0]);
		long northing = (long) Math.floor(en[1]);
		int col = (int) (easting / 100000);
		String columns = COLUMN_SETS[(zone - 1) % 3];
		char colLetter = columns.charAt(Math.min(Math.max(col, 1), 8) - 1);
		int row = (int) ((northing / 100000) % 20);
		if (zone % 2 == 0) row = (row + 5) % 20;
		char rowLetter = ROWS.charAt(row);
		return String.format(Locale.US, "%d%c %c%c %05d %05d", zone, band, colLetter, rowLetter,
				easting % 100000, northing % 100000);
	}
}
