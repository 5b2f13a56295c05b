package unnamed;

public class TilePosition {
}
