package unnamed;

import java.util.logging.Logger;

/**
 * Tile sink that caps the requested zoom level: tiles deeper than the cap are
 * requested from their ancestor at the cap and the result is handed on through
 * a {@link ZoomShiftingConsumer}.
 */
public class TileDepthLimiter implements TileSink {

    public static final Logger LOGGER = Logger.getLogger(TileDepthLimiter.class.getName());

    public final TileSink delegate;
    public final int zoomDelta;

    public TileDepthLimiter(TileSink delegate, int zoomDelta) {
        this.delegate = delegate;
        this.zoomDelta = zoomDelta;
    }

    @Override
    public void finish() {
        delegate.finish();
    }

    @Override
    public void emit(Tile2 lowResParentTile, TileConsumer consumer) {
        try {
            Tile2 highResTargetTile = lowResParentTile;

            // Adjust the consumer to map the result back to the originally requested tile
            TileConsumer wrappedConsumer = consumer;

            // Tiles deeper than the cap are replaced by their ancestor at the cap zoom
            if (highResTargetTile.zoom - zoomDelta > 0) {
                // Shifting right by the zoom difference gives the ancestor index. At zoom 5 with a
                // cap of 3, x 13 becomes 13 >> 2 = 3. Tiles at or above the cap are passed on
                // unchanged.
                lowResParentTile = new Tile2(
                        lowResParentTile.source,
                        highResTargetTile.x >> (highResTargetTile.zoom - zoomDelta),
                        highResTargetTile.y >> (highResTargetTile.zoom - zoomDelta),
                        zoomDelta
                );

                wrappedConsumer = new ZoomShiftingConsumer(consumer, lowResParentTile, highResTargetTile);
            }

            delegate.emit(lowResParentTile, wrappedConsumer);
        } catch (Throwable t) {
            // Any failure, including one thrown by the delegate, is only logged, and the consumer
            // receives nothing.
            LOGGER.severe(t.toString());
        }
    }

    @Override
    public void cancel() {
        delegate.cancel();
    }
}
