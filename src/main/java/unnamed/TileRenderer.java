package unnamed;

public class TileRenderer {
}
