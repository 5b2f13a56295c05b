package unnamed;

import com.obdera.oruxmaps.mapas.CalibradorMapa;
import com.obdera.oruxmaps.mapas.Mapa;
import com.obdera.oruxmaps.mapas.MapaOruxMaps;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.PuntoCalibracionMapa;
import com.obdera.oruxmaps.mapas.PuntoMapa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

/**
 * Geospatial PDF maps: the file must start with "%PDF" and carry a GeoPDF measure on its first
 * page ("/Measure ... /GPTS [lat lon ...] /LPTS [x y ...]" in a viewport's /BBox, or in the page's
 * /MediaBox), looked for in the file and in its compressed streams. The page is the map, in
 * levels of 1, 2, 4 and 8 times its size at 72 dpi, in chunks of 256 pixels that the system's
 * PDF renderer draws (ImageMapReader).
 */
public class PdfMapReader {

    public static final int CHUNK = 256;
    public static final int LEVELS = 4;

    private static final Pattern NUMBERS = Pattern.compile("-?[0-9]*\\.?[0-9]+(?:[eE]-?[0-9]+)?");

    @SuppressWarnings("unchecked")
    public static <T> T read(InputStream in, String fileName, String path) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            byte[] pdf = bos.toByteArray();
            if (pdf.length < 4 || pdf[0] != '%' || pdf[1] != 'P' || pdf[2] != 'D' || pdf[3] != 'F') {
                return null;
            }
            String text = new String(pdf, StandardCharsets.ISO_8859_1);
            double[] media = array(text, "/MediaBox");
            String geo = text.contains("/GPTS") ? text : null;
            // the measure may sit in a compressed (object) stream
            Matcher m = Pattern.compile("stream\r?\n").matcher(text);
            while (geo == null && m.find()) {
                int end = text.indexOf("endstream", m.end());
                if (end < 0) break;
                String inflated = inflate(pdf, m.end(), end);
                if (inflated != null && inflated.contains("/GPTS")) geo = inflated;
            }
            if (media == null || geo == null) {
                throw new IOException("no geospatial pdf");
            }
            return (T) toMap(fileName, path, media, geo);
        } finally {
            in.close();
        }
    }

    /** The numbers of the array that follows the key, or null. */
    private static double[] array(String text, String key) {
        int at = text.indexOf(key);
        if (at < 0) return null;
        int open = text.indexOf('[', at), close = text.indexOf(']', open);
        if (open < 0 || close < 0) return null;
        Matcher m = NUMBERS.matcher(text.substring(open + 1, close));
        java.util.ArrayList<Double> values = new java.util.ArrayList<>();
        while (m.find()) values.add(Double.parseDouble(m.group()));
        double[] a = new double[values.size()];
        for (int i = 0; i < a.length; i++) a[i] = values.get(i);
        return a;
    }

    private static String inflate(byte[] pdf, int from, int to) {
        Inflater inflater = new Inflater();
        inflater.setInput(pdf, from, to - from);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            return null;
        } finally {
            inflater.end();
        }
    }

    /**
     * The map of the page: its calibration points are the measure's points (GPTS, latitude and
     * longitude pairs) at their places in the viewport (LPTS, fractions of its box).
     */
    private static MapSource toMap(String fileName, String path, double[] media, String geo) throws IOException {
        int gpts = geo.indexOf("/GPTS");
        double[] g = array(geo.substring(gpts), "/GPTS");
        double[] l = geo.indexOf("/LPTS", gpts) >= 0 ? array(geo.substring(gpts), "/LPTS") : null;
        int bboxAt = geo.lastIndexOf("/BBox", gpts);
        double[] box = bboxAt >= 0 ? array(geo.substring(bboxAt), "/BBox") : media;
        if (g == null || g.length < 4) throw new IOException("no geospatial pdf");
        if (l == null || l.length < g.length) l = new double[]{0, 1, 0, 0, 1, 0, 1, 1};
        int width = (int) Math.round(media[2] - media[0]), height = (int) Math.round(media[3] - media[1]);
        MapaOruxMaps cal = new MapaOruxMaps();
        cal.anchoImagen = width;
        cal.altoImagen = height;
        for (int i = 0; i + 1 < g.length && i + 1 < l.length; i += 2) {
            PuntoCalibracionMapa p = new PuntoCalibracionMapa();
            p.x = (int) Math.round(box[0] + l[i] * (box[2] - box[0]) - media[0]);
            p.y = (int) Math.round(media[3] - (box[1] + l[i + 1] * (box[3] - box[1])));
            p.yLat = g[i];
            p.xLon = g[i + 1];
            cal.puntosCalUser.add(p);
        }
        CalibradorMapa.calibraWGS84Geo(cal);
        MapaRaiz mr = new MapaRaiz();
        mr.mapName = fileName.substring(0, fileName.length() - 4);
        mr.dirMap = path;
        mr.projection = "Latitude/Longitude";
        mr.capasMapa = new Mapa[LEVELS];
        for (int k = 0; k < LEVELS; k++) {
            Mapa c = new Mapa();
            c.nivelCapa = k;
            c.anchoPuntosCalibracion = width << k;
            c.altoPuntosCalibracion = height << k;
            c.anchoImagen = CHUNK;
            c.altoImagen = CHUNK;
            c.numeroImagenesX = (c.anchoPuntosCalibracion + CHUNK - 1) / CHUNK;
            c.numeroImagenesY = (c.altoPuntosCalibracion + CHUNK - 1) / CHUNK;
            for (int i = 0; i < 4; i++) {
                PuntoCalibracionMapa p = cal.puntosCalibracionFinales[i];
                c.puntos[i] = new PuntoMapa(p.x << k, p.y << k, p.xLon, p.yLat, 0);
            }
            mr.capasMapa[k] = c;
        }
        return ImageMapReader.toMapSource(mr, MapSource.LayerKind.PDF, path);
    }
}
