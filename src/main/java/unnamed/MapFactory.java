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
        m.preferredZoom = Math.min(maxZoom, Math.max(minZoom, 12));
    }
}
