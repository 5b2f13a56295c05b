package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a plain text track: one point a line, "latitude longitude [elevation]" separated by
 * spaces, tabs, commas or semicolons (a first value beyond ±90 is taken as the longitude, the
 * order being then longitude, latitude). A blank line starts a new segment; lines that are not
 * points are skipped.
 */
public class TxtReader {

    public TxtReader() {
    }

    /** The track, or null when the file can't be read. */
    public Track read(String path, InputStream is) {
        try {
            return parse(path, is);
        } catch (Exception e) {
            return null;
        }
    }

    public Track parse(String path, InputStream is) throws Exception {
        Track track = new Track();
        List<PolylineShape> shapes = new ArrayList<>();
        List<TrackPoint> points = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                addShape(track, shapes, points);
                points = new ArrayList<>();
                continue;
            }
            String[] parts = line.split("[\\s,;]+");
            if (parts.length < 2) continue;
            try {
                double a = Double.parseDouble(parts[0]);
                double b = Double.parseDouble(parts[1]);
                float ele = parts.length > 2 ? Float.parseFloat(parts[2]) : 0f;
                double lat = a, lon = b;
                if (Math.abs(a) > 90) {
                    lon = a;
                    lat = b;
                }
                if (Math.abs(lat) > 90 || Math.abs(lon) > 180) continue;
                points.add(new TrackPoint(lon, lat, ele, 0L));
            } catch (NumberFormatException ignored) {
            }
        }
        addShape(track, shapes, points);
        if (shapes.isEmpty()) return null;
        track.setSegments(shapes);
        if (path != null) {
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            track.setBaseName(dot > 0 ? name.substring(0, dot) : name);
        }
        TrackStorage.attach(track);
        return track;
    }

    private static void addShape(Track track, List<PolylineShape> shapes, List<TrackPoint> points) {
        if (points.size() < 2) return;
        PolylineShape shape = new PolylineShape(track);
        shape.setPointsWithLength(points);
        shapes.add(shape);
    }
}
