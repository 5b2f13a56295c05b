package unnamed;

/**
 * A vector MBTiles file as the vector map's base, with the language of names.
 */
public class MbTilesSource extends AbstractLayerConfig {

    public final String path;
    public final String language;

    public MbTilesSource(String path, String language) {
        this.path = path;
        this.language = language;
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
        return new MbTilesSink(new MbTilesTileSource(path, null, null));
    }

    /** Hands tiles of an MBTiles file to the consumers. */
    static class MbTilesSink implements TileSink {
        final TileSource source;

        MbTilesSink(TileSource source) {
            this.source = source;
        }

        @Override
        public void emit(Tile2 tile, TileConsumer consumer) {
            source.loadTile(tile, consumer);
        }

        @Override
        public void finish() {
            source.close();
        }

        @Override
        public void cancel() {
            source.cancel();
        }
    }
}
