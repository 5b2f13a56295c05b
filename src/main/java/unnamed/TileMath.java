package unnamed;

/**
 * Tile arithmetic of raster maps.
 */
public class TileMath {

    /** TMS row (counted from the bottom) of an XYZ row. */
    public static long toTmsRow(int y, byte z) {
        return (1L << z) - 1 - y;
    }

    /**
     * The Web Mercator zoom at which an image widthPixels wide, spanning from corner A to corner C
     * (longitudes), shows at its native resolution, in tiles of tileSize pixels.
     */
    public static int zoomForWidth(int tileSize, int widthPixels, double latA, double lonA, double latC, double lonC) {
        double span = Math.abs(lonC - lonA);
        if (span <= 0 || widthPixels <= 0) {
            return 0;
        }
        double worldPixels = widthPixels * 360d / span;
        int z = (int) Math.round(Math.log(worldPixels / tileSize) / Math.log(2));
        return Math.max(0, Math.min(22, z));
    }
}
