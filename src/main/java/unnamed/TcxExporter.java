/*
 * Streams the track straight into a UTF-8 file as it walks the segments, holding only one
 * segment's point copy at a time. Times are written in UTC, numbers with a dot decimal separator,
 * and laps or points without a time borrow a fallback start. The boolean result reports success,
 * and only on success is the file's absolute path stored as the track's comment.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a track as a TCX (Garmin Training Center) activity: one lap per segment with its time,
 * distance and points (time, position, elevation, distance from the start, heart rate and cadence
 * when recorded). The file goes to the given folder, named after the track, and the track keeps
 * its path.
 */
public abstract class TcxExporter {

    public static boolean exportTcx(String directory, Track track) {
        File dir = new File(directory);
        // The mkdirs result is not checked; a folder that cannot be made shows up as an exception
        // when the file is opened, which returns false.
        dir.mkdirs();
        File file = new File(dir, track.buildFileName(".tcx"));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Start is the first point's time when positive, else the track's creation date, else now;
        // a first point with time 0 and a set creation date gives that date. It becomes the Id and
        // the fallback for laps without times.
        long start = track.getFirstPoint() != null && track.getFirstPoint().time > 0 ? track.getFirstPoint().time
                : (track.getCreatedDate() != null ? track.getCreatedDate().getTime() : System.currentTimeMillis());
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            w.write("<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\">\n");
            w.write("<Activities>\n<Activity Sport=\"Other\">\n");
            w.write("<Id>" + iso.format(new Date(start)) + "</Id>\n");
            // along and previous persist across segments, so the gap from one segment's last point
            // to the next segment's first point is added to the running distance.
            double along = 0;
            TrackPoint previous = null;
            for (PolylineShape segment : track.getSegments()) {
                List points;
                try {
                    points = new java.util.ArrayList(segment.getPoints());
                } finally {
                    // unlockRead runs in finally, so it is called even if copying fails; the
                    // writing below uses only the copy.
                    segment.unlockRead();
                }
                if (points.isEmpty()) continue;
                TrackPoint first = (TrackPoint) points.get(0);
                long lapStart = first.time > 0 ? first.time : start;
                w.write("<Lap StartTime=\"" + iso.format(new Date(lapStart)) + "\">\n");
                // duration is in milliseconds: 90500 is written as 90.5 seconds.
                w.write(String.format(Locale.US, "<TotalTimeSeconds>%.1f</TotalTimeSeconds>\n", segment.duration / 1000.0));
                w.write(String.format(Locale.US, "<DistanceMeters>%.1f</DistanceMeters>\n", segment.length));
                w.write("<Intensity>Active</Intensity>\n<TriggerMethod>Manual</TriggerMethod>\n<Track>\n");
                for (Object o : points) {
                    TrackPoint p = (TrackPoint) o;
                    if (previous != null) along += GeoUtils.distance(previous.lat, previous.lon, p.lat, p.lon);
                    previous = p;
                    w.write("<Trackpoint>\n");
                    // A point without a time is written with its lap's start, so every Trackpoint
                    // gets a Time.
                    w.write("<Time>" + iso.format(new Date(p.time > 0 ? p.time : lapStart)) + "</Time>\n");
                    w.write(String.format(Locale.US, "<Position><LatitudeDegrees>%.7f</LatitudeDegrees><LongitudeDegrees>%.7f</LongitudeDegrees></Position>\n", p.lat, p.lon));
                    w.write(String.format(Locale.US, "<AltitudeMeters>%.1f</AltitudeMeters>\n", p.altitude));
                    w.write(String.format(Locale.US, "<DistanceMeters>%.1f</DistanceMeters>\n", along));
                    if (p instanceof SensorTrackPoint && ((SensorTrackPoint) p).hasSensors()) {
                        float[] v = ((SensorTrackPoint) p).getSensorValues();
                        // Sensor slot 0 holds heart rate and slot 1 cadence, as
                        // TcxActivity.toTrack fills them; the int cast truncates, so 142.7 is
                        // written as 142, and zero or negative values are left out.
                        if (v != null && v.length > 0 && v[0] > 0) w.write("<HeartRateBpm><Value>" + (int) v[0] + "</Value></HeartRateBpm>\n");
                        if (v != null && v.length > 1 && v[1] > 0) w.write("<Cadence>" + (int) v[1] + "</Cadence>\n");
                    }
                    w.write("</Trackpoint>\n");
                }
                w.write("</Track>\n</Lap>\n");
            }
            w.write("</Activity>\n</Activities>\n</TrainingCenterDatabase>\n");
        } catch (Exception e) {
            // Any failure, including one while closing the writer, returns false and leaves the
            // track's comment unchanged.
            return false;
        }
        track.setComment(file.getAbsolutePath());
        return true;
    }
}
