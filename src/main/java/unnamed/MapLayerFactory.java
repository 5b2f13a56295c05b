package unnamed;

/**
 * Makes the tile layer for a map: maps read over the network get a layer that also fetches the
 * tiles around the center ahead of time.
 */
public class MapLayerFactory {

    /**
     * @param map       the map
     * @param cacheOnly true to read online maps from the tile cache only, so no region is fetched
     * @param altSource true to read the map's alternate source
     */
    public static MapLayer2 createLayer(MapSource map, boolean cacheOnly, boolean altSource) {
        if (!cacheOnly && map != null && isOnline(map)) return new CachedLayer(map, altSource);
        return new MapLayer2(map, altSource);
    }

    public static MapLayer2 create(MapSource map, boolean cacheOnly, boolean altSource) {
        return createLayer(map, cacheOnly, altSource);
    }

    public static boolean isOnline(MapSource map) {
        return map.getType() == MapSource.LayerKind.ONLINE
                || map.getType() == MapSource.LayerKind.WMS
                || map.getType() == MapSource.LayerKind.WMTS
                || map.getType() == MapSource.LayerKind.MAPSFORGE_ONLINE;
    }
}
