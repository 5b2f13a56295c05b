package unnamed;

/**
 * Size in pixels of the tiles of vector maps.
 */
public class TileConfig {

    public static int tileSize = 256;
}
