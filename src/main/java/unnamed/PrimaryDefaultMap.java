package unnamed;

/**
 * The map shown before any map is loaded: a blank map of the whole world, one 256-pixel tile at
 * level 0, doubling each level down to level 18. It needs no file and no server.
 */
public final class PrimaryDefaultMap {
    public static final int MAX_LEVEL = 18;

    private PrimaryDefaultMap() {
    }

    public static MapSource create() {
        MapSource map = new MapSource();
        map.setName("");
        map.setLayerKind(MapSource.LayerKind.BLANCO);
        ItemVertex[] levels = new ItemVertex[MAX_LEVEL + 1];
        for (int z = 0; z <= MAX_LEVEL; z++) {
            int tiles = 1 << z;
            levels[z] = new ItemVertex(map, tiles * 256, tiles * 256, z, tiles, tiles);
        }
        map.levels = levels;
        map.setProjection("MERCATORESFERICA");
        MapFactory.calibrate(map, -85.0511, -180, 85.0511, 180, 256);
        map.syncLevels();
        return map;
    }
}
