package unnamed;

/**
 * Makes the encoded image of a map tile for a view (size, zoom and rotation).
 */
public interface TileEncoder {

    EncodedTile encode(MapTile tile, int sink, int size, double zoom, double rotation);

    long getEncodedSize(MapTile tile, int sink, int size, double zoom, double rotation);

    long getMaxSize(MapTile tile, int sink, int size, double zoom, double rotation);
}
