package unnamed;

/**
 * Addresses of the web services the app talks to. Each fixed address can be replaced by the setting
 * "service_url_" + key (for example service_url_nominatim), so the app can be pointed at another
 * server, such as a local one.
 */
public abstract class ServiceUrls {
    public static final String PREFIX = "service_url_";

    public static String get(String key, String fixedUrl) {
        String url = PreferenceStore.defaultPrefs().getString(PREFIX + key, "");
        return url == null || url.isEmpty() ? fixedUrl : url;
    }
}
