package unnamed;

/**
 * Hill shading from the four corner heights of each DEM cell (ElevationSource hillshade).
 */
public class SimpleShading extends TileSource {

    public SimpleShading() {
        super(null);
    }

    /** Grey 0..255 of the cell at the point. */
    public int shade(int sw, int nw, int se, int ne, float fx, float fy, float cellX, float cellY) {
        return ElevationSource.computeHillshade(sw, nw, se, ne, fx, fy, cellX, cellY);
    }

    @Override
    public java.util.List<String> getFormats() {
        return java.util.Collections.emptyList();
    }

    @Override
    public void loadTile(Tile2 tile, TileConsumer consumer) {
        consumer.setResult(TileResult.TILE_NOT_FOUND);
    }

    @Override
    public void cancel() {
    }

    @Override
    public void close() {
    }
}
