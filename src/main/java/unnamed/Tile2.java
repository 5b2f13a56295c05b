package unnamed;

/**
 * A tile of a tile source (x, y, zoom) with its load state (bit flags).
 */
public class Tile2 {

    /** Something a tile holds (its render data), freed with dispose(). */
    public abstract static class TileData {
        public TileData next;

        public TileData() {
        }

        /** Frees the data. */
        public abstract void dispose();
    }

    public final Object source;
    public final int x;
    public final int y;
    public final byte zoom;
    private byte state;

    public Tile2(Object source, int x, int y, int zoom) {
        this.source = source;
        this.x = x;
        this.y = y;
        this.zoom = (byte) zoom;
    }

    public byte getState() {
        return state;
    }

    /** Whether the state is one of the given flags. */
    public boolean hasState(int flags) {
        return (state & flags) != 0;
    }

    public void setState(byte state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return zoom + "/" + x + "/" + y;
    }
}
