/*
 * Describes a vector tile layer whose tiles come from the base URL plus the template
 * /{Z}/{X}/{Y}.pbf, with an optional API key added as a query parameter. Builder collects the key
 * and language before build; createLayer pairs a URL tile reader with a vector tile decoder.
 */
package unnamed;

/**
 * The OpenMapTiles vector tile service (address changeable through "tile_server_url").
 */
public class OpenMapTiles extends UrlTileLayer {

    public static final String URL = "https://api.maptiler.com/tiles/v3";

    public static class Builder extends UrlTileLayer.Builder {
        public String apiKey;
        public String language;

        public Builder() {
            super(URL, "/{Z}/{X}/{Y}.pbf");
        }

        public Builder apiKey(String key) {
            this.apiKey = key;
            return this;
        }

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        public OpenMapTiles build() {
            return new OpenMapTiles(this);
        }
    }

    public final String apiKey;
    public final String language;

    public OpenMapTiles(Builder b) {
        super(b);
        this.apiKey = b.apiKey;
        this.language = b.language;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getTileUrl(int x, int y, int z) {
        String u = super.getTileUrl(x, y, z);
        // With key k, a tile URL u becomes u?key=k; without a key, u is returned as it is.
        return apiKey == null ? u : u + "?key=" + apiKey;
    }

    @Override
    public TileSink createLayer() {
        return new UrlTileReader(this, new VtmTileDecoder(), getHttpEngine());
    }
}
