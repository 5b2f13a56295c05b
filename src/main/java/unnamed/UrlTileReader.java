/*
 * For each tile, emit builds its address from the layer, fetches the bytes, decodes them into the
 * consumer and sets exactly one result.
 */
package unnamed;

/**
 * Loads the tiles of a URL tile layer and decodes them into the consumer.
 */
public class UrlTileReader implements TileSink {

    public final UrlTileLayer layer;
    public final VtmTileDecoder decoder;
    public final HttpEngine http;
    /**
     * Volatile because cancel may come from another thread; after it, every emit fails at once.
     */
    private volatile boolean cancelled;

    public UrlTileReader(UrlTileLayer layer, VtmTileDecoder decoder, HttpEngine http) {
        this.layer = layer;
        this.decoder = decoder;
        this.http = http;
    }

    @Override
    public void emit(Tile2 tile, TileConsumer consumer) {
        if (cancelled) {
            consumer.setResult(TileResult.FAILED);
            return;
        }
        try {
            byte[] data = http.get(layer.getTileUrl(tile.x, tile.y, tile.zoom));
            // No body means the server has no such tile.
            if (data == null) {
                consumer.setResult(TileResult.TILE_NOT_FOUND);
                return;
            }
            decoder.decode(data, consumer);
            // Set only once decoding has returned; a decode error ends up FAILED instead.
            consumer.setResult(TileResult.SUCCESS);
        } catch (Exception e) {
            consumer.setResult(TileResult.FAILED);
        }
    }

    @Override
    public void finish() {
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
