package unnamed;

public class TileGroupLayer {
}
