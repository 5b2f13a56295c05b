package unnamed;

/**
 * Width and height of a tile in pixels.
 */
public class TileSize {

    public final int width;
    public final int height;

    public TileSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
