package unnamed;

/**
 * The hillshade layer (from the DEM) drawn over a map.
 */
public class HillshadeLayerConfig extends AbstractLayerConfig {

    public final MapSource map;

    public HillshadeLayerConfig(MapSource map) {
        this.map = map;
    }

    @Override
    public FileOpenResult open() {
        return FileOpenResult.SUCCESS;
    }

    @Override
    public void initialize() {
    }

    @Override
    public TileSink createLayer() {
        return null;
    }
}
