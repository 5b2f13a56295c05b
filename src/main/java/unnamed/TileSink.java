package unnamed;

/**
 * Receives tiles to load: emit one tile (its result goes to the consumer), finish, or cancel.
 */
public interface TileSink {

    void emit(Tile2 tile, TileConsumer consumer);

    void finish();

    void cancel();
}
