package unnamed;

/**
 * The buildings and areas drawn from a base map layer's tiles.
 */
public class TileGroupLayer extends MapItem {

    public final OscimMap map;
    public final BaseTileLayer tiles;

    public TileGroupLayer(OscimMap map, BaseTileLayer tiles) {
        this.map = map;
        this.tiles = tiles;
    }

    @Override
    public double[] getCenter() {
        return null;
    }
}
