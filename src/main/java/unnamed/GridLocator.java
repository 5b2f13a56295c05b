/*
 * Clamps a position into range and converts it to a six-character Maidenhead locator.
 */
package unnamed;

/** Maidenhead (QTH) grid locator, six characters, e.g. "JN11ck". */
public class GridLocator {

	public static String format(double lat, double lon) {
		double x = Math.min(Math.max(lon + 180.0, 0), 359.999999);
		double y = Math.min(Math.max(lat + 90.0, 0), 179.999999);
		char[] c = new char[6];
		// With lon 2.3 and lat 41.5, x=182.3 and y=131.5 give J, N, 1, 1, d, m.
		c[0] = (char) ('A' + (int) (x / 20));
		c[1] = (char) ('A' + (int) (y / 10));
		c[2] = (char) ('0' + (int) ((x % 20) / 2));
		c[3] = (char) ('0' + (int) (y % 10));
		c[4] = (char) ('a' + (int) ((x % 2) * 12));
		c[5] = (char) ('a' + (int) ((y % 1) * 24));
		return new String(c);
	}
}
