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

    /*
     * Web Mercator conversions between world pixels, tiles and degrees. The map is tileSize <<
     * zoomLevel pixels wide and high; the long shift keeps that size from overflowing int at high
     * zoom.
     */
    // ============================================================================== PIXEL TO ALGO

    public static double pixelXToLon(double pixelX, int zoomLevel) {
        // Calculate the longitude based on the pixel X and zoom level
        return 360.0 * ((pixelX / ((long) TileConfig.tileSize << zoomLevel)) - 0.5);
    }

    /**
     * Pixel 0 is the north edge, and the middle row maps to latitude 0.
     */
    public static double pixelYToLat(double pixelY, int zoomLevel) {
        // Calculate the latitude based on the pixel Y and zoom level
        return (90 - ((Math.atan(Math.exp(-(0.5 - (pixelY / ((long) TileConfig.tileSize << zoomLevel))) * (2 * Math.PI))) * 360.0) / Math.PI));
    }

    /**
     * Pixels are world coordinates. The result is clamped to 0..2^zoom-1, so points past an edge
     * map to the border tile.
     */
    public static int pixelToTileX(double pixelX, int zoomLevel) {
        // Convert X pixel to tile x ordinal, ensuring it stays within valid range based on zoom level
        return (int) Math.min(Math.max(pixelX / TileConfig.tileSize, 0), Math.pow(2, zoomLevel) - 1);
    }

    public static int pixelToTileY(double pixelY, int zoomLevel) {
        // Convert Y pixel to tile y ordinal, ensuring it stays within valid range based on zoom level
        return (int) Math.min(Math.max(pixelY / TileConfig.tileSize, 0), Math.pow(2, zoomLevel) - 1);
    }

    // ============================================================================== TILE TO ALGO

    public static double tileXToLon(long tileX, int zoomLevel) {
        // Convert tile X ordinal to pixel, then to longitude
        return pixelXToLon(tileX * TileConfig.tileSize, zoomLevel);
    }

    /**
     * Gives the latitude of the tile's top edge; tileXToLon likewise gives its west edge.
     */
    public static double tileYToLat(long tileY, int zoomLevel) {
        // Convert tile Y ordinal to pixel, then to latitude
        return pixelYToLat(tileY * TileConfig.tileSize, zoomLevel);
    }

    // ============================================================================== LON/LAT TO ALGO

    public static double latToPixelY(double latitude, int zoomLevel) {
        // Convert latitude to pixel Y
        double value = Math.sin(latitude * (Math.PI / 180));  // Convert to radians and get sine
        // At ±90 degrees the log is infinite; the tile conversions clamp that.
        return ((0.5 - Math.log((1 + value) / (1 - value)) / (4 * Math.PI)) * ((long) TileConfig.tileSize << zoomLevel));
    }

    public static long latToTileY(double latitude, int zoomLevel) {
        // Convert latitude to tile Y ordinal
        return pixelToTileY(latToPixelY(latitude, zoomLevel), zoomLevel);
    }

    /**
     * For example, with a 256-pixel tile at zoom 1 the map is 512 pixels wide, so longitude 0 maps
     * to pixel 256.
     */
    public static double lonToPixelX(double longitude, int zoomLevel) {
        // Convert longitude to pixel X
        return (longitude + 180) / 360 * ((long) TileConfig.tileSize << zoomLevel);
    }

    public static long lonToTileX(double longitude, int zoomLevel) {
        // Convert longitude to tile X ordinal
        return pixelToTileX(lonToPixelX(longitude, zoomLevel), zoomLevel);
    }
}
