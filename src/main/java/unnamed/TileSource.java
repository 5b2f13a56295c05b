package unnamed;

public abstract class TileSource {
}
