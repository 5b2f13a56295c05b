package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * A WMS map: GetMap tiles from its URL, and GetFeatureInfo for a point (the answer given to an
 * InfoCallback on the main thread with the query address).
 */
public class WmsLayer extends HttpMapSource {

    /** Receives the feature information of a point (null when there is none) and the query address. */
    public interface InfoCallback {
        void onInfo(String info, String url);
    }

    public String layers = "";
    public String srs = "EPSG:4326";
    public String version = "1.1.1";

    public WmsLayer(String key, boolean downloadable) {
        super(key, downloadable);
        setLayerKind(MapSource.LayerKind.WMS);
    }

    /**
     * Asks the server what is at (lat, lon) on the level's grid: a 256x256 GetFeatureInfo around
     * the point, queried at its centre pixel.
     */
    public void requestFeatureInfo(InfoCallback callback, double lat, double lon, int level) {
        int zoom = level >= 0 && level < levels.length ? levels[level].zoom : 15;
        double half = 180d / (1 << zoom);
        String base = getUrl() == null ? "" : getUrl();
        String sep = base.contains("?") ? (base.endsWith("?") || base.endsWith("&") ? "" : "&") : "?";
        String url = String.format(Locale.US, "%s%sSERVICE=WMS&VERSION=%s&REQUEST=GetFeatureInfo&LAYERS=%s&QUERY_LAYERS=%s&SRS=%s&BBOX=%f,%f,%f,%f&WIDTH=256&HEIGHT=256&X=128&Y=128&INFO_FORMAT=text/plain",
                base, sep, version, layers, layers, srs, lon - half, lat - half, lon + half, lat + half);
        final String target = TileUrlFactory.redirect(url);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String text = null;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(target).openConnection();
                c.setConnectTimeout(12000);
                c.setReadTimeout(12000);
                try (InputStream in = c.getInputStream()) {
                    text = new String(StreamUtils.readStream(in), "UTF-8");
                }
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.disconnect();
            }
            final String result = text;
            main.post(() -> callback.onInfo(result, target));
        }).start();
    }
}
