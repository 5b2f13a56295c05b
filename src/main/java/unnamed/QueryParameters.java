/*
 * Mutable description of one query: a zoom level, from and to coordinates for base tiles and
 * blocks, and a tile bitmask with its flag. Every field starts at zero or false.
 */
package unnamed;

public class QueryParameters {
    public long fromBaseTileX = 0L;
    public long fromBaseTileY = 0L;
    public long fromBlockX = 0L;
    public long fromBlockY = 0L;
    public int queryTileBitmask = 0;
    public int queryZoomLevel = 0;
    public long toBaseTileX = 0L;
    public long toBaseTileY = 0L;
    public long toBlockX = 0L;
    public long toBlockY = 0L;
    public boolean useTileBitmask = false;

    @Override
    public String toString() {
        // Lists every field as name=value in declaration order.
        return "QueryParameters [fromBaseTileX=" + fromBaseTileX + ", fromBaseTileY=" + fromBaseTileY + ", fromBlockX=" + fromBlockX + ", fromBlockY="
                + fromBlockY + ", queryTileBitmask=" + queryTileBitmask + ", queryZoomLevel=" + queryZoomLevel + ", toBaseTileX=" + toBaseTileX + ", toBaseTileY="
                + toBaseTileY + ", toBlockX=" + toBlockX + ", toBlockY=" + toBlockY + ", useTileBitmask=" + useTileBitmask + "]";
    }
}
