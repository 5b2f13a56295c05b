package unnamed;

/**
 * A position (its geometry point) at a zoom level.
 */
public class TileKey {

    public final Geometry2 geometry;
    public final byte zoom;

    public TileKey(Geometry2 geometry, byte zoom) {
        this.geometry = geometry;
        this.zoom = zoom;
    }
}
