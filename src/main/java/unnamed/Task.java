package unnamed;

/**
 * A map tile to render: its column (tileX), row (tileY), zoom level and size in pixels. Tiles
 * with the same four values are equal. A task the map runs each frame (made without a tile)
 * overrides execute.
 */
public class Task {
    public final int tileX;
    public final int tileY;
    public final byte zoom;
    public final int tileSize;

    public Task() {
        this(0, 0, (byte) 0, 0);
    }

    public Task(int tileX, int tileY, byte zoom, int tileSize) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoom = zoom;
        this.tileSize = tileSize;
    }

    /** One run of a scheduled task; returns the code the scheduler acts on (0: done). */
    public int execute(boolean cancelled) {
        return 0;
    }

    /** The highest tile number (column or row) at a zoom level. */
    public static int getMaxTileNumber(byte zoom) {
        return zoom <= 0 ? 0 : (1 << zoom) - 1;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Task)) return false;
        Task other = (Task) obj;
        return tileX == other.tileX && tileY == other.tileY && zoom == other.zoom && tileSize == other.tileSize;
    }

    @Override
    public int hashCode() {
        int result = 7;
        result = 31 * result + tileX;
        result = 31 * result + tileY;
        result = 31 * result + zoom;
        return 31 * result + tileSize;
    }

    @Override
    public String toString() {
        return "x=" + tileX + ", y=" + tileY + ", z=" + zoom;
    }
}
