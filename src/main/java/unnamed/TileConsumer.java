package unnamed;

/**
 * Receives the result of loading one tile: its data (image bytes), its features (vector tiles)
 * and the outcome.
 */
public interface TileConsumer {

    void setData(byte[] data);

    void accept(Object feature);

    void setResult(TileResult result);
}
