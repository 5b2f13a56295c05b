/*
 * write resolves the target file, creates missing parent folders, streams the document through
 * writeGpx in UTF-8, and records the path on the track only after the write completes; exportGpx
 * and export just call it. writeGpx emits everything in a fixed order: metadata, optional
 * waypoints, then the trk with its optional extensions ahead of its segments. Optional text goes
 * through tag, and every text value is escaped.
 */
package unnamed;


import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a track as GPX 1.1: its waypoints (when asked), then one trk with a trkseg per segment.
 * The destination is a file path, or a folder (ending in a separator, or an existing folder) where
 * the file takes the track's file name. With extensions, the track's extras and the segment
 * colours go in OruxMaps extension elements, which GpxReaderSAX reads back. The written path is
 * left in the track's comment. False when nothing could be written.
 */
public final class GpxExporter {
    public static final String OM_NS = "http://www.oruxmaps.com/oruxmapsextensions/1/0";

    private GpxExporter() {
    }

    public static boolean exportGpx(String dest, Track track, boolean includeWaypoints, boolean includeExtensions) {
        return write(dest, track, includeWaypoints, includeExtensions);
    }

    public static boolean export(String dest, Track track, boolean includeWaypoints, boolean includeExtensions) {
        return write(dest, track, includeWaypoints, includeExtensions);
    }

    public static boolean write(String dest, Track track, boolean includeWaypoints, boolean includeExtensions) {
        if (dest == null || track == null) return false;
        File target = new File(dest);
        // A trailing separator counts as a folder even before it exists; the track's file name
        // with .gpx is appended and mkdirs then creates the folder.
        if (dest.endsWith(File.separator) || target.isDirectory()) {
            target = new File(target, track.buildFileName(".gpx"));
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8))) {
            writeGpx(w, track, includeWaypoints, includeExtensions);
        } catch (IOException | RuntimeException e) {
            return false;
        }
        // Reached only after the writer has closed without error.
        track.setComment(target.getAbsolutePath());
        return true;
    }

    static void writeGpx(Writer w, Track track, boolean includeWaypoints, boolean includeExtensions) throws IOException {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe; UTC with
        // milliseconds, so time 0 is written 1970-01-01T00:00:00.000Z.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        w.write("<gpx version=\"1.1\" creator=\"OruxMaps\" xmlns=\"http://www.topografix.com/GPX/1/1\"");
        // The om prefix is declared only when the om:ext elements below are written.
        if (includeExtensions) w.write(" xmlns:om=\"" + OM_NS + "\"");
        w.write(">\n<metadata>\n");
        tag(w, "name", track.getBaseName());
        Date created = track.getCreatedDate();
        if (created != null) tag(w, "time", df.format(created));
        w.write("</metadata>\n");
        if (includeWaypoints) {
            for (MapOverlayItem wpt : track.getMarkers()) {
                // Numbers are joined through Double.toString, so the decimal point stays a dot
                // whatever the device locale.
                w.write("<wpt lat=\"" + wpt.lat + "\" lon=\"" + wpt.lon + "\">\n");
                w.write("<ele>" + wpt.altitude + "</ele>\n");
                if (wpt.date != null) tag(w, "time", df.format(wpt.date));
                tag(w, "name", wpt.getTitle());
                tag(w, "desc", wpt.getDescription());
                tag(w, "sym", wpt.alias);
                w.write("</wpt>\n");
            }
        }
        w.write("<trk>\n");
        tag(w, "name", track.getBaseName());
        tag(w, "desc", track.getDescription());
        tag(w, "type", ColorNames.nameOf(track.color));
        List<PolylineShape> segments = track.getSegments();
        if (includeExtensions) {
            w.write("<extensions>\n");
            if (!segments.isEmpty()) {
                // %08X prints an int's bits unsigned, so an opaque red 0xFFFF0000 is written
                // #FFFF0000.
                w.write("<om:ext type=\"COLOR\" subtype=\"0\">"
                        + String.format(Locale.US, "#%08X", segments.get(0).strokeColor) + "</om:ext>\n");
            }
            if (track.getExtras() != null && !track.getExtras().isEmpty()) {
                String json = new GsonBuilder().registerTypeAdapterFactory(new BundleTypeAdapterFactory()).create().toJson(track.getExtras());
                w.write("<om:ext type=\"BUNDLE\" subtype=\"0\">" + escape(json) + "</om:ext>\n");
            }
            w.write("</extensions>\n");
        }
        for (PolylineShape seg : segments) {
            w.write("<trkseg>\n");
            List points = seg.getPoints();
            for (Object o : points) {
                TrackPoint p = (TrackPoint) o;
                w.write("<trkpt lat=\"" + p.lat + "\" lon=\"" + p.lon + "\">\n");
                w.write("<ele>" + p.altitude + "</ele>\n");
                // A time of 0 or less counts as unknown, and the time element is left out.
                if (p.time > 0) w.write("<time>" + df.format(new Date(p.time)) + "</time>\n");
                w.write("</trkpt>\n");
            }
            w.write("</trkseg>\n");
        }
        w.write("</trk>\n</gpx>\n");
    }

    private static void tag(Writer w, String name, String text) throws IOException {
        // Null or empty text leaves the whole element out rather than writing an empty tag.
        if (text == null || text.isEmpty()) return;
        w.write("<" + name + ">" + escape(text) + "</" + name + ">\n");
    }

    /**
     * Replaces the five XML special characters with entities: a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;.
     */
    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
