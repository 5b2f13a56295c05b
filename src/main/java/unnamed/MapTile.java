/*
 * Identifies a map tile by x, y and zoom level, with value equality so equal tiles match as hash
 * keys.
 */
package unnamed;

/**
 * A tile of the map (x, y at a zoom level).
 */
public class MapTile {

    public final int x;
    public final int y;
    public final int zoomLevel;

    public MapTile(int x, int y, int zoomLevel) {
        this.x = x;
        this.y = y;
        this.zoomLevel = zoomLevel;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MapTile && ((MapTile) o).x == x && ((MapTile) o).y == y && ((MapTile) o).zoomLevel == zoomLevel;
    }

    @Override
    public int hashCode() {
        // Mixes zoom, x and y by 31; zoom 2, x 3, y 4 gives (62 + 3) * 31 + 4 = 2019.
        return (zoomLevel * 31 + x) * 31 + y;
    }
}
