package unnamed;

/**
 * A tile layer part whose tiles come from a tile sink set by the configuration.
 */
public class ConfigurableTilePart extends TilePart {

    private TileSink provider;

    public void setTileProvider(TileSink provider) {
        if (this.provider != null) {
            this.provider.cancel();
        }
        this.provider = provider;
    }

    public TileSink getTileProvider() {
        return provider;
    }
}
