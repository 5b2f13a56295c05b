package unnamed;

public class TileKey {
}
