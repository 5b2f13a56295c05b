package unnamed;

/**
 * Draw settings of the vector map view: scale, tile size and the scale shown for the view height.
 */
public class MapRenderer {

    public final OscimMap map;
    public final float scale;
    private double viewHeight;
    private int tileSize = 256;

    public MapRenderer(OscimMap map, float scale, double viewHeight) {
        this.map = map;
        this.scale = scale;
        this.viewHeight = viewHeight;
    }

    public void setTileSize(int tileSize) {
        this.tileSize = tileSize;
        map.updateMap();
    }

    public int getTileSize() {
        return tileSize;
    }

    public void updateScale(double viewHeight) {
        this.viewHeight = viewHeight;
        map.updateMap();
    }
}
