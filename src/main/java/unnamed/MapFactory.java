package unnamed;

/**
 * Builds the map entry of an online (or blank) map: levels minZoom..maxZoom of a square tile
 * grid ("MERCATORESFERICA": spherical Mercator, one tile at zoom 0).
 */
public class MapFactory {

    @SuppressWarnings("unchecked")
    public static <T> T create(String name, int id, String url, String attribution, int minZoom, int maxZoom,
                               String projection, int tileSize, boolean downloadable, boolean locked) {
        HttpMapSource m = new HttpMapSource(name + ";" + id, downloadable);
        m.setId(id);
        m.setName(name);
        m.setUrl(url);
        m.setAttribution(attribution == null ? "" : attribution);
        m.setProjection(projection);
        m.setTileSize(tileSize);
        m.setLayerKind(url == null ? MapSource.LayerKind.BLANCO : MapSource.LayerKind.ONLINE);
        setMercatorLevels(m, minZoom, maxZoom, tileSize);
        return (T) m;
    }

    /** Gives the map one level a zoom minZoom..maxZoom of the spherical Mercator tile grid. */
    public static void setMercatorLevels(MapSource m, int minZoom, int maxZoom, int tileSize) {
        ItemVertex[] levels = new ItemVertex[Math.max(0, maxZoom - minZoom + 1)];
        for (int z = minZoom; z <= maxZoom; z++) {
            int tiles = 1 << z;
            levels[z - minZoom] = new ItemVertex(m, tiles * tileSize, tiles * tileSize, z, tiles, tiles);
        }
        m.levels = levels;
        m.syncLevels();
        calibrate(m, -AngleUtils.MAX_LAT, -180d, AngleUtils.MAX_LAT, 180d, tileSize);
    }

    /**
     * Calibrates every level of the map on the box widened to whole Web Mercator tiles of the
     * level (pixel 0,0 is the top-left corner of the box's first tile), so that the level's tiles
     * are world tiles shifted by firstTile.
     */
    public static void calibrate(MapSource m, double minLat, double minLon, double maxLat, double maxLon, int tileSize) {
        for (ItemVertex v : m.levels) {
            long size = (long) tileSize << v.zoom;
            double x0 = Math.floor(AngleUtils.pixelX(minLon, size) / tileSize) * tileSize;
            double x1 = Math.ceil(AngleUtils.pixelX(maxLon, size) / tileSize) * tileSize;
            double y0 = Math.floor(AngleUtils.pixelY(maxLat, size) / tileSize) * tileSize;
            double y1 = Math.ceil(AngleUtils.pixelY(minLat, size) / tileSize) * tileSize;
            int w = (int) Math.max(tileSize, x1 - x0), h = (int) Math.max(tileSize, y1 - y0);
            double west = AngleUtils.pixelToLon(x0, size), east = AngleUtils.pixelToLon(x0 + w, size);
            double north = AngleUtils.pixelToLat(y0, size), south = AngleUtils.pixelToLat(y0 + h, size);
            v.width = w;
            v.height = h;
            v.setCalibrationPoints(new GeoPoint(0, 0, west, north, 0f), new GeoPoint(w, h, east, south, 0f),
                    new GeoPoint(w, 0, east, north, 0f), new GeoPoint(0, h, west, south, 0f));
        }
    }

    /** {column, row} of the world tile at the level's pixel 0,0 (see calibrate). */
    public static int[] firstTile(ItemVertex v, int tileSize) {
        long size = (long) tileSize << v.zoom;
        GeoPoint nw = v.getPoint(0);
        return new int[]{(int) Math.round(AngleUtils.pixelX(nw.longitude, size) / tileSize),
                (int) Math.round(AngleUtils.pixelY(nw.latitude, size) / tileSize)};
    }
}
