package unnamed;

/**
 * A shading layer computed from the DEM (shadow, slope, relief, aspect: the kind) drawn over a
 * map with some transparency; with no kind, the map itself drawn as a generic layer.
 */
public class ShadeLayerConfig extends AbstractLayerConfig {

    public final MapSource map;
    private final MapSource.LayerKind kind;
    public final float alpha;
    private MapLayer2 layer;

    public ShadeLayerConfig(MapSource map, MapSource.LayerKind kind, float alpha) {
        this.map = map;
        this.kind = kind;
        this.alpha = alpha;
    }

    public MapSource.LayerKind getKind() {
        return kind;
    }

    /** The layer drawing it (made when the layer is created). */
    public MapLayer2 getLayer() {
        return layer;
    }

    public void setLayer(MapLayer2 layer) {
        this.layer = layer;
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
