package unnamed;

public class TileInfo {
}
