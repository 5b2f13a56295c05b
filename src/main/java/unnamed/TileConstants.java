package unnamed;

/**
 * A tile of a vector map (x, y at a zoom level) and the tile sizes shared by the vector renderer:
 * tileSize/baseTileSize in screen pixels, rendererTileSize the tile size in renderer units, extent the vector
 * tile extent.
 */
public class TileConstants {

    public static int tileSize = 256;
    public static int baseTileSize = 256;
    public static final int rendererTileSize = 400;
    public static final float extent = 4096f;

    public final long tileX;
    public final long tileY;
    public final byte zoomLevel;
    public final int zoom;

    public TileConstants(long tileX, long tileY, byte zoomLevel) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoomLevel = zoomLevel;
        this.zoom = zoomLevel;
    }
}
