/*
 * Mutable holder for a tile's position, zoom, size and zoom range, from which toTileGeometry
 * builds a SubFileHeader.
 */
package unnamed;

public class TileCursor {

    public long x, y;
    public byte zoom;
    public long tileSize;

    public byte minZoom, maxZoom;
    public TileInfo tileInfo;

    public TileCursor() {
    }

    public SubFileHeader toTileGeometry() {
        return new SubFileHeader(this);
    }
}
