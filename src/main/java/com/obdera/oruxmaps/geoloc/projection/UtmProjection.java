/*
 * Gives the older map code its names for UTM: latLonToProj and projToLatLon just call the
 * inherited project and unproject, and the zone and hemisphere are set through the parent. It also
 * builds two grid references as text. MGRS comes from UTM values the caller already has. The
 * Ordnance Survey reference comes from a WGS84 position, which is moved into the OSGB36 frame and
 * projected with the grid's Transverse Mercator series.
 */
package com.obdera.oruxmaps.geoloc.projection;

/**
 * UTM projection of the older map code (names of the first version): latLonToProj/projToLatLon over
 * the same math as unnamed.UtmProjection.
 */
public class UtmProjection extends unnamed.UtmProjection {

    public UtmProjection(int zone, boolean north) {
        super(zone, north);
    }

    public void setNorthZone(boolean north, int zone) {
        setZone(north, zone);
    }

    /** {easting, northing} */
    public double[] latLonToProj(double lat, double lon, double[] dst) {
        return project(lat, lon, dst);
    }

    /** {lat, lon} */
    public double[] projToLatLon(double x, double y, double[] dst) {
        return unproject(x, y, dst);
    }

    /**
     * Bands from 'N' upward lie north of the equator, and the check ignores case.
     */
    public static boolean isLetterNorth(char letter) {
        return Character.toUpperCase(letter) >= 'N';
    }

    public static char latitudeToUtmLetter(double lat) {
        return latitudeBand(lat);
    }

    private static final String MGRS_ROWS = "ABCDEFGHJKLMNPQRSTUV";
    private static final String[] MGRS_COLS = {"STUVWXYZ", "ABCDEFGH", "JKLMNPQR"};

    /**
     * MGRS reference "30T WK 12345 67890" from UTM; precision 1..5 digits each (0 means 5).
     */
    public String convertUTMToMGRS(int zone, char band, double lat, double easting, double northing, int precision) {
        // A precision outside 1..5 gives 5 digits per axis.
        int digits = precision <= 0 || precision > 5 ? 5 : precision;
        int col = (int) Math.floor(easting / 100000d);
        String colSet = MGRS_COLS[zone % 3];
        // The 100 km column letter comes from the zone's letter set, chosen by zone % 3. For zone
        // 30 and easting 512345: set "STUVWXYZ", col 5, index 4, so 'W'.
        char colLetter = colSet.charAt(Math.floorMod(col - 1, colSet.length()));
        int row = (int) Math.floor(northing / 100000d) % 20;
        if (zone % 2 == 0) {
            row += 5;
        }
        char rowLetter = MGRS_ROWS.charAt(Math.floorMod(row, 20));
        long e = (long) Math.floor(easting) % 100000L;
        long n = (long) Math.floor(northing) % 100000L;
        // Dividing drops the trailing digits, so precision 3 gives div 100 and 12345 becomes
        // "123".
        long div = (long) Math.pow(10, 5 - digits);
        String fmt = "%0" + digits + "d";
        return zone + "" + band + " " + colLetter + rowLetter + " " + String.format(fmt, e / div) + " " + String.format(fmt, n / div);
    }

    /**
     * Ordnance Survey (British National Grid) reference "TQ 30000 80000" of a WGS84 position;
     * "" outside the grid.
     */
    public String geospatialToOSGB(double lat, double lon) {
        // Takes the WGS84 position into the OSGB36 frame before projecting, since the grid is
        // defined on that datum.
        double[] ll = OSGB36.toDatumFrame(lat, lon, new double[2]);
        // Airy 1830 semi-major and semi-minor axes, and the scale factor on the central meridian.
        double a = 6377563.396, b = 6356256.909, f0 = 0.9996012717;
        // The true origin is 49°N 2°W, and the false origin shifts it by −100 km north and +400 km
        // east.
        double lat0 = Math.toRadians(49), lon0 = Math.toRadians(-2), n0 = -100000, e0 = 400000;
        double e2 = 1 - (b * b) / (a * a), n = (a - b) / (a + b);
        double phi = Math.toRadians(ll[0]), lam = Math.toRadians(ll[1]);
        double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
        double nu = a * f0 / Math.sqrt(1 - e2 * sin * sin);
        double rho = a * f0 * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
        double eta2 = nu / rho - 1;
        double dp = phi - lat0, sp = phi + lat0;
        // Meridional arc from the true origin's latitude to phi, found by series in n.
        double m = b * f0 * ((1 + n + 1.25 * n * n + 1.25 * n * n * n) * dp
                - (3 * n + 3 * n * n + 21d / 8 * n * n * n) * Math.sin(dp) * Math.cos(sp)
                + (15d / 8 * n * n + 15d / 8 * n * n * n) * Math.sin(2 * dp) * Math.cos(2 * sp)
                - (35d / 24 * n * n * n) * Math.sin(3 * dp) * Math.cos(3 * sp));
        double i = m + n0;
        double ii = nu / 2 * sin * cos;
        double iii = nu / 24 * sin * Math.pow(cos, 3) * (5 - tan * tan + 9 * eta2);
        double iiia = nu / 720 * sin * Math.pow(cos, 5) * (61 - 58 * tan * tan + Math.pow(tan, 4));
        double iv = nu * cos;
        double v = nu / 6 * Math.pow(cos, 3) * (nu / rho - tan * tan);
        double vi = nu / 120 * Math.pow(cos, 5) * (5 - 18 * tan * tan + Math.pow(tan, 4) + 14 * eta2 - 58 * tan * tan * eta2);
        double dl = lam - lon0;
        double north = i + ii * dl * dl + iii * Math.pow(dl, 4) + iiia * Math.pow(dl, 6);
        double east = e0 + iv * dl + v * Math.pow(dl, 3) + vi * Math.pow(dl, 5);
        // Positions outside the 700 km by 1300 km grid give "".
        if (east < 0 || east >= 700000 || north < 0 || north >= 1300000) {
            return "";
        }
        int e100 = (int) (east / 100000), n100 = (int) (north / 100000);
        // l1 and l2 index a 25-letter alphabet, and the increment past 7 skips 'I'. For east
        // 530000 and north 180000: l1 = 18 − 3 + 3 = 18, then 19, 'T'; l2 = 90 % 25 = 15, then 16,
        // 'Q'; so "TQ".
        int l1 = (19 - n100) - (19 - n100) % 5 + (e100 + 10) / 5;
        int l2 = (19 - n100) * 5 % 25 + e100 % 5;
        if (l1 > 7) l1++;
        if (l2 > 7) l2++;
        return "" + (char) ('A' + l1) + (char) ('A' + l2) + " "
                + String.format("%05d", (int) east % 100000) + " " + String.format("%05d", (int) north % 100000);
    }

    private static final unnamed.CoordinateSystem OSGB36 =
            new unnamed.CoordinateSystem("Ordnance Survey Great Britain 1936", "Mean Solution", unnamed.Ellipsoid.AIRY_1830, 375, -111, 431);
}
