package unnamed;

/**
 * A map layer made from a layer configuration (shading, MBTiles raster...).
 */
public class ConfigLayerItem extends MapItem implements ConfigHolder {

    public final OscimMap map;
    private final AbstractLayerConfig source;

    public ConfigLayerItem(OscimMap map, AbstractLayerConfig source) {
        this.map = map;
        this.source = source;
    }

    @Override
    public AbstractLayerConfig getSource() {
        return source;
    }

    @Override
    public double[] getCenter() {
        return null;
    }
}
