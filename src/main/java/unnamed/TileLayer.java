package unnamed;

/**
 * Adds nothing to Function and serves as a distinct type for tile layers.
 * Base of the vector map's tile layers: the loader and queue of its tiles, the parts drawing
 * them and the configuration they come from.
 */
public abstract class TileLayer implements Function
{
    /** Keeps the tile format of the source. */
    public static class TileManager {
        private String tileFormat;

        public void setTileFormat(String format) {
            this.tileFormat = format;
        }

        public String getTileFormat() {
            return tileFormat;
        }
    }

    public final MapContext context;
    public final TileLoader loader;
    public final TextureHolder textures;
    public final TileQueue tileQueue = new TileQueue();
    public final TileManager tileManager = new TileManager();
    public TilePart[] tileParts = new TilePart[0];
    public AbstractLayerConfig currentConfig;
    private Object tileHandler;

    public TileLayer(MapContext context, TileLoader loader, TextureHolder textures) {
        this.context = context;
        this.loader = loader;
        this.textures = textures;
    }

    /** Makes what handles the loaded tiles of this layer. */
    public abstract Object createTileHandler();

    public void setTileHandler(Object handler) {
        this.tileHandler = handler;
    }

    public TileManager getTileManager() {
        return tileManager;
    }

    /** Stops the loading of tiles (clear: also forget the queued ones). */
    public void cancelTasks(boolean clear) {
        if (clear) {
            tileQueue.clear();
        }
    }

    /** Loads the visible tiles again. */
    public void refresh() {
        tileQueue.restart();
    }
}
