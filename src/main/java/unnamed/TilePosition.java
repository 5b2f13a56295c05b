package unnamed;

/**
 * A tile to draw and where its top-left corner goes on the screen.
 */
public class TilePosition {

    public final Task tile;
    public final Point2D offset;

    public TilePosition(Task tile, Point2D offset) {
        this.tile = tile;
        this.offset = offset;
    }
}
