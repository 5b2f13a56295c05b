package unnamed;

/**
 * Decodes VTM vector tiles (inert here: the renderer does not draw them, so the bytes are handed
 * on as they are).
 */
public class VtmTileDecoder {

    public VtmTileDecoder() {
    }

    public void decode(byte[] data, TileConsumer consumer) {
        consumer.setData(data);
    }
}
