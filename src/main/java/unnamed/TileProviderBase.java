package unnamed;

import android.graphics.Bitmap;

/**
 * Base of the tile providers of a map: loads tiles of its map (source) for the map view and hands
 * the images over (publishTile) or reports failures (onTileError).
 */
public abstract class TileProviderBase {

    public final MapSource source;
    public volatile boolean active = true;

    public TileProviderBase(MapSource source) {
        this.source = source;
    }

    public abstract boolean onStart();

    public abstract void onDetached();

    public abstract void clearJobs();

    public abstract void submitJob(Tile tile);

    public abstract Bitmap loadBitmap(Tile tile, int retry);

    public abstract int trimCache(long maxSize, int minLevel, int maxLevel, int granularity, int steps);

    /** The tile's image is ready. */
    public void publishTile(Bitmap bitmap, Tile tile) {
        tile.bitmap = bitmap;
        tile.state = Tile.TileState.DOWNLOADED;
        MapRefresher.getInstance().notifyChange(null);
    }

    public void onTileError(Tile tile) {
        tile.state = Tile.TileState.ERROR;
    }

    /**
     * Asks the view to draw the tiles again. It is called on MAP_REFRESH, which the map screen
     * redraws on as well, so it posts no MAP_REFRESH of its own (that would call it again).
     */
    public void refresh() {
    }

    /** Forgets cached tile images (they are made again). */
    public void resetCache() {
    }
}
