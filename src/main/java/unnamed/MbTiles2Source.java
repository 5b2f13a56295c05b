package unnamed;

/**
 * A raster MBTiles file drawn as a layer of the vector map.
 */
public class MbTiles2Source extends AbstractLayerConfig {

    public final String path;

    public MbTiles2Source(String path) {
        this.path = path;
    }

    @Override
    public FileOpenResult open() {
        return new java.io.File(path).canRead() ? FileOpenResult.SUCCESS : new FileOpenResult("cannot read " + path);
    }

    @Override
    public void initialize() {
    }

    @Override
    public TileSink createLayer() {
        return new MbTilesSource.MbTilesSink(new MbTilesTileSource(path, null, null));
    }
}
