package unnamed;

/**
 * The map tiles of one level used as the texture of the 3D height map.
 */
public class HeightMapData {

    public final MapSource map;
    public final int level;
    public final boolean safeMode;
    private boolean released;

    public HeightMapData(MapSource map, int level, boolean safeMode) {
        this.map = map;
        this.level = level;
        this.safeMode = safeMode;
    }

    /** Number of tiles of the level (columns x rows). */
    public int getTileCount() {
        if (released || level < 0 || level >= map.levels.length) {
            return 0;
        }
        ItemVertex v = map.levels[level];
        return Math.max(1, v.tilesX * v.tilesY);
    }

    public void release() {
        released = true;
    }
}
