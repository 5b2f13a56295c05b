package unnamed;

/**
 * Builds tile addresses from a URL template with {$z}, {$x}, {$y} (and {$s} for a server
 * letter). The preference "tile_server_url" (e.g. "http://127.0.0.1:8080") replaces the scheme
 * and host of every online tile address, so the online maps can be pointed at another server.
 */
public class TileUrlFactory {

    public static final String SERVER_PREF = "tile_server_url";

    public final String template;
    public final String[] servers;
    public final String[] extra;
    public final int maxZoom;

    public TileUrlFactory(String template, String[] servers, String[] extra, int maxZoom) {
        this.template = template;
        this.servers = servers;
        this.extra = extra;
        this.maxZoom = maxZoom;
    }

    public static TileUrlFactory create(String template, String[] servers, String[] extra, int maxZoom) {
        return new TileUrlFactory(template, servers, extra, maxZoom);
    }

    /** The address of tile (x, y) at zoom z; null above the maximum zoom. */
    public String getTileUrl(int x, int y, int z) {
        if (template == null || z > maxZoom) {
            return null;
        }
        String s = template.replace("{$z}", String.valueOf(z)).replace("{$x}", String.valueOf(x)).replace("{$y}", String.valueOf(y));
        if (servers != null && servers.length > 0) {
            s = s.replace("{$s}", servers[Math.floorMod(x + y, servers.length)]);
        }
        return redirect(s);
    }

    /** The address with its scheme and host replaced by the "tile_server_url" setting, if set. */
    public static String redirect(String url) {
        String server = null;
        try {
            server = PreferenceStore.getDefault().getString(SERVER_PREF, null);
        } catch (Exception ignored) {
        }
        if (url == null || server == null || server.trim().isEmpty()) {
            return url;
        }
        int scheme = url.indexOf("://");
        if (scheme < 0) {
            return url;
        }
        int path = url.indexOf('/', scheme + 3);
        String rest = path < 0 ? "/" : url.substring(path);
        String base = server.trim();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + rest;
    }
}
