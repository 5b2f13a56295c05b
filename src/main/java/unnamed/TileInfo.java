package unnamed;

/**
 * Header values of a map file: its bounds in microdegrees and its base point.
 */
public class TileInfo {

    public int minLat;
    public int minLon;
    public int maxLat;
    public int maxLon;
    public E6Point baseType;

    public TileInfo() {
    }

    public E6Point getBaseType() {
        return baseType;
    }
}
