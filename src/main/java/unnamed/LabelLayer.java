package unnamed;

/**
 * The labels of a base map layer.
 */
public class LabelLayer extends MapItem {

    public final OscimMap map;
    public final BaseTileLayer tiles;

    public LabelLayer(OscimMap map, BaseTileLayer tiles) {
        this.map = map;
        this.tiles = tiles;
    }

    @Override
    public double[] getCenter() {
        return null;
    }
}
