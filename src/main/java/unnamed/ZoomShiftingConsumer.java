package unnamed;

/**
 * Hands the result loaded for an ancestor tile on as the result of the deeper tile that was
 * asked for (the ancestor's image is later scaled up by the drawer).
 */
public class ZoomShiftingConsumer implements TileConsumer {

    public final TileConsumer target;
    public final Tile2 loaded;
    public final Tile2 requested;

    public ZoomShiftingConsumer(TileConsumer target, Tile2 loaded, Tile2 requested) {
        this.target = target;
        this.loaded = loaded;
        this.requested = requested;
    }

    @Override
    public void setData(byte[] data) {
        target.setData(data);
    }

    @Override
    public void accept(Object feature) {
        target.accept(feature);
    }

    @Override
    public void setResult(TileResult result) {
        target.setResult(result);
    }
}
