/*
 * Abstract tile layer that holds either a TileSource or an opened AbstractLayerConfig, plus two
 * linked lists: listeners that are told about tile changes and tile dispatch, and a pending list.
 * Switching the source or the config first cancels tasks and clears the loader. It then pushes the
 * new format or tile providers into the tile parts and calls refresh(). notifyTileChanged and
 * dispatchTile walk the listeners in insertion order. If the pending list is not empty,
 * notifyTileChanged and hasPending pass its first value to ThrowHelper.fail and do not return
 * normally.
 */
package unnamed;

import java.util.logging.Logger;

public abstract class BaseTileLayer extends TileLayer {

    public static final Logger LOGGER = Logger.getLogger(BaseTileLayer.class.getName());

    public TileSource source;
    public final LinkedNodes.NodeList pending = new LinkedNodes.NodeList();
    public final LinkedNodes.NodeList listeners = new LinkedNodes.NodeList();

    /**
     * Builds a TileLoader for the given tile size and a new TextureHolder, then delegates to the
     * three-argument constructor.
     */
    public BaseTileLayer(MapContext context, int tileSize) {
        this(context, new TileLoader(context, tileSize), new TextureHolder());
    }

    public TileSource getSource() {
        return source;
    }

    /**
     * Old work is cancelled and the loader cleared before the source changes. The source must be
     * non-null, because its tile format is read right away.
     */
    public void setSource(TileSource source) {
        cancelTasks(true);
        loader.clear();
        this.source = source;
        getTileManager().setTileFormat(source.getTileFormat());
        refresh();
    }

    public boolean applyConfig(AbstractLayerConfig config) {
        cancelTasks(true);
        loader.clear();
        // The previous config is closed and dropped before the new one opens, so after a
        // failed open currentConfig is null.
        if (currentConfig != null) {
            currentConfig.close();
            currentConfig = null;
        }
        AbstractLayerConfig.FileOpenResult result = config.open();
        // On success the loader is resized to the config's thread count and cache size, and each
        // tile part gets a fresh provider from createLayer(). Every part must be a
        // ConfigurableTilePart, or the cast throws.
        if (result == AbstractLayerConfig.FileOpenResult.SUCCESS) {
            currentConfig = config;
            loader.configure(config.getThreadCount(), config.getCacheSize());
            TilePart[] layers = tileParts;
            for (TilePart part : layers) {
                ((ConfigurableTilePart) part).setTileProvider(config.createLayer());
            }
            // The queue restarts only after every part has its new provider, and refresh() runs
            // last.
            tileQueue.restart();
            refresh();
            return true;
        } else {
            // On failure the error message is logged at FINE and false is returned, leaving the
            // layer with no config.
            LOGGER.fine(result.getErrorMessage());
            return false;
        }
    }

    public void addTileListener(TileListener listener) {
        listeners.add(new ListNode(listener));
    }

    public void notifyTileChanged(Tile tile, boolean deleted) {
        for (ListNode node = listeners.first(); node != null; node = node.next) {
            ((TileListener) node.value).onTileChanged(tile, deleted);
        }
        ListNode node = pending.first();
        if (node != null) {
            ThrowHelper.fail(node.value);
            throw null;
        }
    }

    /**
     * Returns false only when nothing is pending; the tile, builder and origin arguments are never
     * read.
     */
    public boolean hasPending(Tile tile, MeshBuilder builder, TilePosition tileOrigin) {
        ListNode node = pending.first();
        if (node != null) {
            ThrowHelper.fail(node.value);
            throw null;
        }
        return false;
    }

    public void dispatchTile(Tile tile, MeshBuilder builder, TilePosition tileOrigin,
            Projection projection, int zoomLevel) {
        for (ListNode node = listeners.first(); node != null; node = node.next) {
            // A true result means this listener handled the tile, so the listeners after it are
            // skipped.
            if (((TileListener) node.value).onTile(tile, builder, tileOrigin, projection, zoomLevel)) {
                break;
            }
        }
    }

    public BaseTileLayer(MapContext context, TileLoader tilesTask, TextureHolder texHolder) {
        super(context, tilesTask, texHolder);
        // The handler is installed right after the superclass constructor, before any source or
        // config can be applied.
        setTileHandler(createTileHandler());
    }

    public interface TileListener {
        void onTileChanged(Tile tile, boolean deleted);

        boolean onTile(Tile tile, MeshBuilder builder, TilePosition tileOrigin,
                Projection projection, int zoomLevel);
    }
}
