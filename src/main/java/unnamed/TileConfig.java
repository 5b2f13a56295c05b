package unnamed;

public class TileConfig {
}
