package unnamed;

/**
 * Addresses of the map icons of OSM tags: the OpenStreetMap Carto style keeps one symbol per
 * key/value, as symbols/&lt;key&gt;/&lt;value&gt;.svg. Only keys that style draws symbols for have
 * one. The base address can be changed with the setting service_url_poi_icons.
 */
public abstract class PoiIconUrls {
    public static final String BASE_URL = "https://raw.githubusercontent.com/gravitystorm/openstreetmap-carto/master/symbols/";
    private static final String[] KEYS = {"amenity", "shop", "tourism", "leisure", "historic", "natural", "man_made"};

    /** Null when the key has no symbols or the value is not a plain word. */
    public static String forTag(String key, String value) {
        if (value == null || !value.matches("[a-z0-9_]+")) return null;
        for (String k : KEYS) {
            if (k.equals(key)) return ServiceUrls.get("poi_icons", BASE_URL) + key + "/" + value + ".svg";
        }
        return null;
    }
}
