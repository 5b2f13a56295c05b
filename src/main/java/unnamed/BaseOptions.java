package unnamed;

/**
 * Options of an image load request: the size the image is decoded to (override). -1 keeps the
 * image's own size.
 */
public class BaseOptions {
    public int overrideWidth = -1;
    public int overrideHeight = -1;

    public BaseOptions() {
    }

    /** Decodes the image to width x height pixels. */
    public BaseOptions override(int width, int height) {
        this.overrideWidth = width;
        this.overrideHeight = height;
        return this;
    }
}
