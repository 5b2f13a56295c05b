package unnamed;

public class TileUrlFactory {
}
