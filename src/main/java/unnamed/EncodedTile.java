package unnamed;

/**
 * The encoded image of a tile, with the zoom levels it was made for and its sink.
 */
public class EncodedTile {

    public final byte[] data;
    public final int level;
    public final int baseLevel;
    public final int sink;

    public EncodedTile(byte[] data, int level, int baseLevel, int sink) {
        this.data = data;
        this.level = level;
        this.baseLevel = baseLevel;
        this.sink = sink;
    }
}
