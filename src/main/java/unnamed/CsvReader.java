/*
 * Reads lines one at a time and splits each on commas, semicolons or tabs. The first non-blank
 * line either maps columns by name, and is then skipped, or is kept as data in the default order.
 * Each later row fills the current segment, and a new segment is started when the segment column
 * changes value. At the end, empty segments are removed and the track is returned only if it holds
 * a point; writeCsv just hands off to CsvExporter.exportCsvFile.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Reads a points CSV into a track: columns are found by their header names (lat/latitude,
 * lon/lng/longitude, ele/alt/elevation/altitude, time, segment); without a header the order is
 * latitude, longitude, elevation, time. Commas, semicolons or tabs separate the fields. A change
 * of segment number starts a new segment. Rows that do not parse are skipped; null when no point
 * was read.
 */
public final class CsvReader {

    private CsvReader() {
    }

    public static boolean writeCsv(Track track, String dir) {
        return CsvExporter.exportCsvFile(dir, track);
    }

    public static Track read(String path, InputStream is) {
        Track track = new Track();
        // Default column positions for a file without a header; segI stays -1 there, so all points
        // go into one segment.
        int latI = 0, lonI = 1, eleI = 2, timeI = 3, segI = -1;
        SimpleDateFormat df = CsvExporter.utc();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String line;
            boolean first = true;
            String lastSeg = null;
            // The track's current segment takes the points until the segment column changes.
            PolylineShape seg = track.getCurrentSegment();
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                // The limit -1 keeps trailing empty fields, so "45.1,7.2,," gives four fields and
                // an empty elevation, which reads as 0.
                String[] f = line.split("[,;\\t]", -1);
                if (first) {
                    first = false;
                    // Reads as !isNumber(f[0]) || (f.length > 1 && !isNumber(f[1])):
                    // "latitude,longitude" or "45.1,abc" count as a header, while "45.1,7.2" is
                    // taken as data.
                    if (!isNumber(f[0]) || f.length > 1 && !isNumber(f[1])) {
                        latI = lonI = eleI = timeI = -1;
                        for (int i = 0; i < f.length; i++) {
                            String h = f[i].trim().toLowerCase(Locale.US);
                            if (h.equals("lat") || h.equals("latitude")) latI = i;
                            else if (h.equals("lon") || h.equals("lng") || h.equals("longitude")) lonI = i;
                            else if (h.equals("ele") || h.equals("alt") || h.equals("elevation") || h.equals("altitude")) eleI = i;
                            else if (h.equals("time") || h.equals("date")) timeI = i;
                            else if (h.equals("segment")) segI = i;
                        }
                        // A header without both a latitude and a longitude column ends the read
                        // with null.
                        if (latI < 0 || lonI < 0) return null;
                        continue;
                    }
                }
                try {
                    double lat = Double.parseDouble(f[latI].trim());
                    double lon = Double.parseDouble(f[lonI].trim());
                    float ele = eleI >= 0 && eleI < f.length && !f[eleI].trim().isEmpty() ? Float.parseFloat(f[eleI].trim()) : 0f;
                    long time = 0;
                    if (timeI >= 0 && timeI < f.length && !f[timeI].trim().isEmpty()) {
                        try {
                            // Uses the same UTC "yyyy-MM-dd'T'HH:mm:ss'Z'" format the exporter
                            // writes; any other text leaves the time at 0.
                            time = df.parse(f[timeI].trim()).getTime();
                        } catch (ParseException e) {
                            time = 0;
                        }
                    }
                    if (segI >= 0 && segI < f.length) {
                        String s = f[segI].trim();
                        // The first row only records its value, so values 1,1,2 put two points in
                        // the current segment and start a new one at the third.
                        if (lastSeg != null && !s.equals(lastSeg)) seg = track.addNewSegment();
                        lastSeg = s;
                    }
                    seg.addPoint(new TrackPoint(lon, lat, ele, time), true);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {
                }
            }
        } catch (IOException e) {
            // A read error discards all points already read.
            return null;
        }
        track.removeEmptySegments();
        for (PolylineShape s : track.getSegments()) {
            if (s.size() > 0) return track;
        }
        return null;
    }

    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
