package unnamed;

/**
 * Loads the tiles of a tile layer with a number of threads and a cache of tiles.
 */
public class TileLoader {

    public final MapContext context;
    public final int tileSize;
    private int threads = 1;
    private int cacheSize;
    private final java.util.LinkedHashMap<String, Tile2> cache = new java.util.LinkedHashMap<>();

    public TileLoader(MapContext context, int tileSize) {
        this.context = context;
        this.tileSize = tileSize;
    }

    public synchronized void configure(int threads, int cacheSize) {
        this.threads = Math.max(1, threads);
        this.cacheSize = cacheSize;
    }

    public synchronized void clear() {
        cache.clear();
    }
}
