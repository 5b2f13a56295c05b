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
    /** The styles part of the GetMap address ("&styles=..."), and the image format asked for. */
    public String style = "&styles=";
    public String format = "image/png";

    public WmsLayer(String key, boolean downloadable) {
        super(key, downloadable);
        setLayerKind(MapSource.LayerKind.WMS);
    }

    /**
     * A WMS map of zoom levels minZoom..maxZoom of the spherical Mercator tile grid (256 pixel
     * tiles), from the server address url (ending in '?' or '&', as WMStool gives it).
     */
    public static WmsLayer create(String name, int id, String url, String layers, String style, String format,
                                  int minZoom, int maxZoom, boolean downloadable) {
        WmsLayer m = new WmsLayer(name + ";" + id, downloadable);
        m.setId(id);
        m.setName(name);
        m.setUrl(url);
        m.setAttribution("");
        m.setProjection("MERCATORESFERICA");
        m.setTileSize(256);
        m.layers = layers;
        m.style = style;
        m.format = format;
        MapFactory.setMercatorLevels(m, minZoom, maxZoom, 256);
        return m;
    }

    /** The source as the wms table of the map database keeps it (a JSON line, see fromDescription). */
    public String describe() {
        try {
            return new org.json.JSONObject().put("url", getUrl()).put("layers", layers).put("style", style)
                    .put("srs", srs).put("format", format).put("version", version).put("minz", levels[0].zoom)
                    .put("maxz", levels[levels.length - 1].zoom).put("down", supportsDownload()).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The source named name from its stored description (as describe wrote it). */
    public static WmsLayer fromDescription(String name, int id, String data) throws org.json.JSONException {
        org.json.JSONObject o = new org.json.JSONObject(data);
        WmsLayer m = create(name, id, o.getString("url"), o.getString("layers"), o.optString("style", "&styles="),
                o.optString("format", "image/png"), o.getInt("minz"), o.getInt("maxz"), o.optBoolean("down"));
        m.srs = o.optString("srs", m.srs);
        m.version = o.optString("version", m.version);
        return m;
    }

    /**
     * The WMS sources of a provider's wms_services.xml: one element {@code <wms name="" url=""
     * layers="" style="" format="" srs="" version="" minz="" maxz="" down=""/>} a source (url as
     * create takes it, style as "&styles=..."), those without name, url or layers left out.
     */
    public static java.util.List<WmsLayer> readServices(java.io.File xml) throws Exception {
        java.util.List<WmsLayer> list = new java.util.ArrayList<>();
        org.w3c.dom.NodeList nodes = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
                .getElementsByTagName("wms");
        for (int i = 0; i < nodes.getLength(); i++) {
            org.w3c.dom.Element e = (org.w3c.dom.Element) nodes.item(i);
            if (e.getAttribute("name").isEmpty() || e.getAttribute("url").isEmpty() || e.getAttribute("layers").isEmpty()) continue;
            WmsLayer m = create(e.getAttribute("name"), -1, e.getAttribute("url"), e.getAttribute("layers"),
                    e.hasAttribute("style") ? e.getAttribute("style") : "&styles=", e.hasAttribute("format") ? e.getAttribute("format") : "image/png",
                    e.hasAttribute("minz") ? Integer.parseInt(e.getAttribute("minz")) : 0, e.hasAttribute("maxz") ? Integer.parseInt(e.getAttribute("maxz")) : 18,
                    Boolean.parseBoolean(e.getAttribute("down")));
            if (e.hasAttribute("srs")) m.srs = e.getAttribute("srs");
            if (e.hasAttribute("version")) m.version = e.getAttribute("version");
            list.add(m);
        }
        return list;
    }

    /** The GetMap address of world tile (x, y) at zoom z: its box in degrees, 256x256 pixels. */
    @Override
    public String getTileUrl(int x, int y, int z) {
        long size = 256L << z;
        String url = String.format(Locale.US, "%sversion=%s&request=GetMap&Layers=%s%s&SRS=%s&BBOX=%f,%f,%f,%f&width=256&height=256&format=%s",
                getUrl(), version, layers, style, srs,
                AngleUtils.pixelToLon(x * 256d, size), AngleUtils.pixelToLat((y + 1) * 256d, size),
                AngleUtils.pixelToLon((x + 1) * 256d, size), AngleUtils.pixelToLat(y * 256d, size), format);
        return TileUrlFactory.redirect(url);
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
