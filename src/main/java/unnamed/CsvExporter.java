package unnamed;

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
 * CSV export of a track. Points: one row a point with segment number, latitude, longitude,
 * elevation (m) and UTC time (CsvReader reads these back). Waypoints: name, latitude, longitude,
 * elevation, time and description. The file goes into the given folder under the track's file
 * name; its path is left in the track's comment.
 */
public final class CsvExporter {
    public static final String POINTS_HEADER = "segment,latitude,longitude,elevation,time";
    public static final String WAYPOINTS_HEADER = "name,latitude,longitude,elevation,time,description";

    private CsvExporter() {
    }

    public static boolean exportCsvPoints(String dir, Track track) {
        return writePoints(dir, track, ".csv");
    }

    /** Points CSV written as a .txt file, the input of the GPSBabel conversion step. */
    public static boolean exportCsvOptions(String dir, Track track, String[] options) {
        return writePoints(dir, track, ".txt");
    }

    public static boolean exportCsvFile(String dir, Track track) {
        File f = target(dir, track, ".csv");
        SimpleDateFormat df = utc();
        try (Writer w = open(f)) {
            w.write(WAYPOINTS_HEADER + "\n");
            for (MapOverlayItem m : track.getMarkers()) {
                w.write(field(m.getTitle()) + "," + m.lat + "," + m.lon + "," + m.altitude + ","
                        + (m.date != null ? df.format(m.date) : "") + "," + field(m.getDescription()) + "\n");
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
        track.setComment(f.getAbsolutePath());
        return true;
    }

    static boolean writePoints(String dir, Track track, String extension) {
        File f = target(dir, track, extension);
        SimpleDateFormat df = utc();
        try (Writer w = open(f)) {
            w.write(POINTS_HEADER + "\n");
            int n = 1;
            for (PolylineShape seg : track.getSegments()) {
                List points = seg.getPoints();
                for (Object o : points) {
                    TrackPoint p = (TrackPoint) o;
                    w.write(n + "," + p.lat + "," + p.lon + "," + p.altitude + "," + (p.time > 0 ? df.format(new Date(p.time)) : "") + "\n");
                }
                n++;
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
        track.setComment(f.getAbsolutePath());
        return true;
    }

    static SimpleDateFormat utc() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df;
    }

    private static File target(String dir, Track track, String extension) {
        File d = new File(dir);
        if (!d.exists()) d.mkdirs();
        return new File(d, track.buildFileName(extension));
    }

    private static Writer open(File f) throws IOException {
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8));
    }

    /** Quotes a text holding a comma, quote or line break; null is empty. */
    static String field(String s) {
        if (s == null) return "";
        if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0) return s;
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }
}
