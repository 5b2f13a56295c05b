package unnamed;

public class TileConsumer {
}
