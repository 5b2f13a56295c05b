package unnamed;

public class TileLoader {
}
