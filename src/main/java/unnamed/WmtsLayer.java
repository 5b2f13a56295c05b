package unnamed;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A WMTS map: GetTile tiles (key-value requests) of one layer, style, format and tile matrix set
 * of a Web Mercator grid, whose matrices stand for the zoom levels.
 */
public class WmtsLayer extends HttpMapSource {

    public String layer = "";
    public String style = "";
    public String matrixSet = "";
    public String format = "image/png";
    /** The tile matrix of each zoom level, from the widest level. */
    public String[] matrices = new String[0];

    public WmtsLayer(String key, boolean downloadable) {
        super(key, downloadable);
        setLayerKind(MapSource.LayerKind.WMTS);
    }

    /** A WMTS map of the zoom levels minZoom.. (one a matrix) of the spherical Mercator grid (256 pixel tiles). */
    public static WmtsLayer create(String name, int id, String url, String layer, String style, String matrixSet, String format,
                                   int minZoom, String[] matrices, boolean downloadable) {
        WmtsLayer m = new WmtsLayer(name + ";" + id, downloadable);
        m.setId(id);
        m.setName(name);
        m.setUrl(url);
        m.setAttribution("");
        m.setProjection("MERCATORESFERICA");
        m.setTileSize(256);
        m.layer = layer;
        m.style = style;
        m.matrixSet = matrixSet;
        m.format = format;
        m.matrices = matrices;
        MapFactory.setMercatorLevels(m, minZoom, minZoom + matrices.length - 1, 256);
        return m;
    }

    /** The source as the wmts table of the map database keeps it (a JSON line, see fromDescription). */
    public String describe() {
        try {
            return new org.json.JSONObject().put("url", getUrl()).put("layer", layer).put("style", style).put("set", matrixSet)
                    .put("format", format).put("minz", levels[0].zoom).put("matrices", new org.json.JSONArray(matrices))
                    .put("down", supportsDownload()).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The source named name from its stored description (as describe wrote it). */
    public static WmtsLayer fromDescription(String name, int id, String data) throws org.json.JSONException {
        org.json.JSONObject o = new org.json.JSONObject(data);
        org.json.JSONArray a = o.getJSONArray("matrices");
        String[] matrices = new String[a.length()];
        for (int i = 0; i < matrices.length; i++) matrices[i] = a.getString(i);
        return create(name, id, o.getString("url"), o.getString("layer"), o.optString("style"), o.getString("set"),
                o.optString("format", "image/png"), o.getInt("minz"), matrices, o.optBoolean("down"));
    }

    /** The GetTile address of world tile (x, y) at zoom z. */
    @Override
    public String getTileUrl(int x, int y, int z) {
        int i = z - levels[0].zoom;
        String matrix = i >= 0 && i < matrices.length ? matrices[i] : String.valueOf(z);
        String base = getUrl();
        String sep = base.contains("?") ? (base.endsWith("?") || base.endsWith("&") ? "" : "&") : "?";
        return TileUrlFactory.redirect(String.format(Locale.US,
                "%s%sSERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=%s&STYLE=%s&TILEMATRIXSET=%s&TILEMATRIX=%s&TILEROW=%d&TILECOL=%d&FORMAT=%s",
                base, sep, layer, style, matrixSet, matrix, y, x, format));
    }

    /** A layer of the capabilities: identifier, title, styles, formats and the Web Mercator matrix sets it links. */
    public static class Layer {
        public String id, title;
        public final List<String> styles = new ArrayList<>(), formats = new ArrayList<>(), sets = new ArrayList<>();

        @Override
        public String toString() {
            return title == null || title.isEmpty() ? id : title;
        }
    }

    /**
     * What the server's capabilities offer: its title, its layers and, by identifier, the matrix
     * ids of each Web Mercator tile matrix set (matrix i of 2^(zoom0 + i) tiles a side; zoom0 in
     * zoom0Of).
     */
    public static class Capabilities {
        public String title = "";
        public final List<Layer> layers = new ArrayList<>();
        public final LinkedHashMap<String, String[]> sets = new LinkedHashMap<>();
        public final LinkedHashMap<String, Integer> zoom0Of = new LinkedHashMap<>();
    }

    private static String text(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) return n.getTextContent().trim();
        }
        return null;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) list.add((Element) n);
        }
        return list;
    }

    /** Reads the capabilities of the server (GetCapabilities of its address). */
    public static Capabilities readCapabilities(String url) throws Exception {
        String sep = url.contains("?") ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?";
        HttpURLConnection c = (HttpURLConnection) new URL(TileUrlFactory.redirect(url + sep + "SERVICE=WMTS&REQUEST=GetCapabilities&VERSION=1.0.0")).openConnection();
        c.setConnectTimeout(12000);
        c.setReadTimeout(12000);
        try (InputStream in = c.getInputStream()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document d = f.newDocumentBuilder().parse(in);
            Capabilities caps = new Capabilities();
            NodeList ident = d.getElementsByTagNameNS("*", "ServiceIdentification");
            if (ident.getLength() > 0) caps.title = String.valueOf(text((Element) ident.item(0), "Title"));
            Element contents = (Element) d.getElementsByTagNameNS("*", "Contents").item(0);
            for (Element s : children(contents, "TileMatrixSet")) {
                String crs = String.valueOf(text(s, "SupportedCRS"));
                if (!crs.contains("3857") && !crs.contains("900913")) continue;
                List<Element> tm = children(s, "TileMatrix");
                String[] ids = new String[tm.size()];
                int zoom0 = -1;
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = text(tm.get(i), "Identifier");
                    int z = Integer.numberOfTrailingZeros(Integer.parseInt(text(tm.get(i), "MatrixWidth")));
                    if (i == 0) zoom0 = z;
                    else if (z != zoom0 + i) zoom0 = -1;
                }
                if (zoom0 >= 0 && ids.length > 0) {
                    caps.sets.put(text(s, "Identifier"), ids);
                    caps.zoom0Of.put(text(s, "Identifier"), zoom0);
                }
            }
            for (Element l : children(contents, "Layer")) {
                Layer layer = new Layer();
                layer.id = text(l, "Identifier");
                layer.title = text(l, "Title");
                for (Element s : children(l, "Style")) layer.styles.add(text(s, "Identifier"));
                for (Element s : children(l, "Format")) layer.formats.add(s.getTextContent().trim());
                for (Element s : children(l, "TileMatrixSetLink")) {
                    String set = text(s, "TileMatrixSet");
                    if (caps.sets.containsKey(set)) layer.sets.add(set);
                }
                if (!layer.sets.isEmpty() && !layer.formats.isEmpty()) caps.layers.add(layer);
            }
            return caps;
        } finally {
            c.disconnect();
        }
    }
}
