package unnamed;

public abstract class TileProviderBase {
}
