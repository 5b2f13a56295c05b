package unnamed;

/**
 * Web Mercator arithmetic: map size of a zoom level, longitude/latitude to pixels and tiles and
 * back, and "coordinates" relative to the whole map (0..1).
 */
public class AngleUtils {

    public static final double MAX_LAT = 85.05112877980659d;

    /** Pixels across the map at the zoom level. */
    public static long zoomScale(byte zoom, int tileSize) {
        return (long) tileSize << zoom;
    }

    public static long mapSize(int zoom, int tileSize) {
        return (long) tileSize << zoom;
    }

    public static double pixelX(double longitude, long mapSize) {
        return (longitude + 180d) / 360d * mapSize;
    }

    public static double pixelY(double latitude, long mapSize) {
        double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude))));
        double y = 0.5d - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
        return Math.min(Math.max(0d, y * mapSize), mapSize);
    }

    public static double pixelToLon(double pixelX, long mapSize) {
        return 360d * (pixelX / mapSize - 0.5d);
    }

    public static double pixelToLat(double pixelY, long mapSize) {
        double y = 0.5d - pixelY / mapSize;
        return 90d - 360d * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
    }

    public static long tileToPixel(long tile, int tileSize) {
        return tile * tileSize;
    }

    public static int longitudeToTileX(double longitude, byte zoom) {
        long n = 1L << zoom;
        return (int) Math.min(Math.max(0, Math.floor((longitude + 180d) / 360d * n)), n - 1);
    }

    public static int latitudeToTileY(double latitude, byte zoom) {
        long n = 1L << zoom;
        return (int) Math.min(Math.max(0, Math.floor(pixelY(latitude, n))), n - 1);
    }

    /** Left edge of the tile, 0..1 of the map width. */
    public static double tileXToCoord(long tileX, byte zoom) {
        return (double) tileX / (1L << zoom);
    }

    /** Top edge of the tile, 0..1 of the map height. */
    public static double tileYToCoord(long tileY, byte zoom) {
        return (double) tileY / (1L << zoom);
    }

    public static double coordXToPixel(double x, long mapSize) {
        return x * mapSize;
    }

    public static double coordYToPixel(double y, long mapSize) {
        return y * mapSize;
    }

    /** The angle wrapped into [0, range). */
    public static double normalize(double angle, long range) {
        double r = angle % range;
        return r < 0 ? r + range : r;
    }
}
