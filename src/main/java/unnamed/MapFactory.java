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
        m.preferredZoom = Math.min(maxZoom, Math.max(minZoom, 12));
    }

    /**
     * Calibrates every level of the map on the box (its corners placed at their Web Mercator
     * pixels of the level; pixel 0,0 is the box's top-left corner).
     */
    public static void calibrate(MapSource m, double minLat, double minLon, double maxLat, double maxLon, int tileSize) {
        for (ItemVertex v : m.levels) {
            long size = (long) tileSize << v.zoom;
            double x0 = AngleUtils.pixelX(minLon, size), x1 = AngleUtils.pixelX(maxLon, size);
            double y0 = AngleUtils.pixelY(maxLat, size), y1 = AngleUtils.pixelY(minLat, size);
            int w = (int) Math.max(1, Math.round(x1 - x0)), h = (int) Math.max(1, Math.round(y1 - y0));
            v.width = w;
            v.height = h;
            v.setCalibrationPoints(new GeoPoint(0, 0, minLon, maxLat, 0f), new GeoPoint(w, h, maxLon, minLat, 0f),
                    new GeoPoint(w, 0, maxLon, maxLat, 0f), new GeoPoint(0, h, minLon, minLat, 0f));
        }
    }
}
