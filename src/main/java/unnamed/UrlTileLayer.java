/*
 * A Builder collects the server address, the tile path template and the HTTP engine factory, and
 * the layer copies them once when it is built. getTileUrl fills the template for one tile, and
 * getHttpEngine supplies the engine that fetches it.
 */
package unnamed;

/**
 * A tile layer read from a tile server: base URL and tile path template ({Z}, {X}, {Y}).
 */
public abstract class UrlTileLayer extends AbstractLayerConfig {

    public static class Builder extends AbstractLayerConfig.Builder {
        public String url;
        public String tilePath;
        public HttpEngine.Factory httpFactory = new HttpEngine.Factory();

        public Builder(String url, String tilePath) {
            this.url = url;
            this.tilePath = tilePath;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder tilePath(String tilePath) {
            this.tilePath = tilePath;
            return this;
        }

        public Builder httpFactory(HttpEngine.Factory factory) {
            this.httpFactory = factory;
            return this;
        }
    }

    public final String url;
    public final String tilePath;
    private final HttpEngine.Factory httpFactory;

    public UrlTileLayer(Builder b) {
        super(b);
        this.url = b.url;
        this.tilePath = b.tilePath;
        this.httpFactory = b.httpFactory;
    }

    public HttpEngine getHttpEngine() {
        // Asks the factory on every call rather than keeping one engine.
        return httpFactory.create();
    }

    /** The address of tile (x, y, z). */
    public String getTileUrl(int x, int y, int z) {
        return url + tilePath.replace("{Z}", String.valueOf(z)).replace("{X}", String.valueOf(x)).replace("{Y}", String.valueOf(y));
    }

    @Override
    public void initialize() {
    }

    @Override
    public FileOpenResult open() {
        // Reports success without opening anything.
        return FileOpenResult.SUCCESS;
    }
}
