package unnamed;

/**
 * The loader the app's Glide module registers for String models read as ByteBuffer.
 */
public class StringModelLoaderFactory {
    public StringModelLoaderFactory() {
    }
}
