package unnamed;

/**
 * Tile layer of an online map: besides the tiles shown, it can ask ahead for the tiles around a
 * point, so panning finds them already read.
 */
public class CachedLayer extends MapLayer2 {
    public int tileSize = 256;

    public CachedLayer(MapSource source, boolean altSource) {
        super(source, altSource);
    }

    @Override
    public android.graphics.Bitmap getTile(int x, int y, int zoom, int tileSize) {
        this.tileSize = tileSize;
        return super.getTile(x, y, zoom, tileSize);
    }

    /**
     * Queues the tiles within radius tiles of tile (tileX, tileY) at zoom that are not in memory,
     * the nearest rings first. tileSource is the map's tile source, read by the layer itself.
     */
    public void loadRegion(Object tileSource, int tileX, int tileY, int zoom, int radius) {
        // No more tiles than the layer keeps: 25 kept tiles allow a radius of 2.
        while (radius > 0 && (2 * radius + 1) * (2 * radius + 1) > capacity) radius--;
        // Rings from the outside in, so the inner ones end up first in the queue.
        for (int r = radius; r >= 0; r--) {
            for (int x = tileX - r; x <= tileX + r; x++) {
                for (int y = tileY - r; y <= tileY + r; y++) {
                    if (x < 0 || y < 0) continue;
                    if (Math.max(Math.abs(x - tileX), Math.abs(y - tileY)) != r) continue;
                    getTile(x, y, zoom, tileSize);
                }
            }
        }
    }
}
