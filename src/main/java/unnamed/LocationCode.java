/*
 * Converts to degrees and checks the ranges. It then picks the UTM zone (with the Norway and
 * Svalbard exceptions) and the latitude band, and projects the point with toUtm about the zone's
 * central meridian. Finally easting and northing become the 100 km square letters and the digits
 * the precision keeps. The result stays in code until the next call clears it.
 */
package unnamed;

import java.util.Locale;

/**
 * MGRS (Military Grid Reference System) reference of a point on the WGS84 ellipsoid, e.g.
 * "30T VK 40057 74575". encode takes radians and the number of digits per coordinate (1..5) and
 * returns 0, or an error code: 1 latitude outside the UTM area (-80..84 degrees, where MGRS uses
 * UPS), 2 longitude out of range, 3 bad precision.
 */
public class LocationCode {
    /**
     * WGS84 semi-major axis in meters and flattening; K0 is the UTM scale factor on the central
     * meridian.
     */
    public static final double A = 6378137.0;
    public static final double F = 1 / 298.257223563;
    public static final double K0 = 0.9996;
    public static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
    public static final String[] COLUMN_SETS = {"STUVWXYZ", "ABCDEFGH", "JKLMNPQR"};
    public static final String ROWS = "ABCDEFGHJKLMNPQRSTUV";

    public String code;

    public String getCode() {
        return code;
    }

    public long encode(double latitude, double longitude, int precision) {
        code = null;
        double lat = Math.toDegrees(latitude);
        double lon = Math.toDegrees(longitude);
        if (lat < -80 || lat > 84) return 1;
        if (lon < -180 || lon > 360) return 2;
        if (precision < 0 || precision > 5) return 3;
        if (lon >= 180) lon -= 360;

        // For example, longitude -3.7 gives floor(176.3 / 6) + 1 = zone 30.
        int zone = (int) Math.floor((lon + 180) / 6) + 1;
        if (zone > 60) zone = 60;
        // Norway and Svalbard exceptions
        if (lat >= 56 && lat < 64 && lon >= 3 && lon < 12) zone = 32;
        if (lat >= 72) {
            if (lon >= 0 && lon < 9) zone = 31;
            else if (lon >= 9 && lon < 21) zone = 33;
            else if (lon >= 21 && lon < 33) zone = 35;
            else if (lon >= 33 && lon < 42) zone = 37;
        }
        // Bands are 8 degrees wide from -80; latitude 40.4 gives index 15, T. Latitudes from 80 to
        // 84 give index 20, which is clamped to X.
        int bandIndex = (int) Math.floor((lat + 80) / 8);
        char band = BANDS.charAt(Math.min(bandIndex, BANDS.length() - 1));

        // The central meridian of zone z is 6z - 183 degrees, so -3 for zone 30.
        double[] en = toUtm(Math.toRadians(lat), Math.toRadians(lon), Math.toRadians((zone - 1) * 6 - 180 + 3));
        double easting = en[0];
        double northing = lat < 0 ? en[1] + 10000000.0 : en[1];

        // The column letter set repeats every three zones: zone 30 uses STUVWXYZ, and easting
        // 440057 gives 4 - 1 = 3, V.
        String columns = COLUMN_SETS[zone % 3];
        int column = (int) Math.floor(easting / 100000) - 1;
        if (column < 0 || column > 7) return 1;
        int row = (int) (Math.floor(northing / 100000) % 20);
        // Even zones shift the 20-letter row cycle by 5: northing 4474575 in zone 30 gives (44 %
        // 20 + 5) % 20 = 9, K.
        if (zone % 2 == 0) row = (row + 5) % 20;

        // Precision 5 keeps meters (divisor 1), and precision 3 keeps hundreds of meters, so 40057
        // becomes 400.
        int divisor = (int) Math.pow(10, 5 - precision);
        long e = ((long) Math.floor(easting) % 100000) / divisor;
        long n = ((long) Math.floor(northing) % 100000) / divisor;
        String format = precision == 0 ? "%d%c %c%c" : "%d%c %c%c %0" + precision + "d %0" + precision + "d";
        code = precision == 0
                ? String.format(Locale.US, format, zone, band, columns.charAt(column), ROWS.charAt(row))
                : String.format(Locale.US, format, zone, band, columns.charAt(column), ROWS.charAt(row), e, n);
        return 0;
    }

    /** Transverse Mercator (Krüger series) easting and northing, without the southern false northing. */
    public static double[] toUtm(double lat, double lon, double centralMeridian) {
        // Third-order Krüger series: n is the third flattening, bigA the rectifying radius, and
        // xi, eta the spherical coordinates before the alpha terms.
        double n = F / (2 - F);
        double bigA = A / (1 + n) * (1 + n * n / 4 + n * n * n * n / 64);
        double e = Math.sqrt(F * (2 - F));
        double t = Math.sinh(atanh(Math.sin(lat)) - e * atanh(e * Math.sin(lat)));
        double dl = lon - centralMeridian;
        double xi = Math.atan2(t, Math.cos(dl));
        double eta = atanh(Math.sin(dl) / Math.sqrt(1 + t * t));
        double[] alpha = {
                n / 2 - 2 * n * n / 3 + 5 * n * n * n / 16,
                13 * n * n / 48 - 3 * n * n * n / 5,
                61 * n * n * n / 240};
        double x = eta;
        double y = xi;
        for (int j = 1; j <= 3; j++) {
            x += alpha[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
            y += alpha[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
        }
        // Easting gets the 500 km false easting, and both results are scaled by K0.
        return new double[]{500000.0 + K0 * bigA * x, K0 * bigA * y};
    }

    public static double atanh(double x) {
        return 0.5 * Math.log((1 + x) / (1 - x));
    }
}
