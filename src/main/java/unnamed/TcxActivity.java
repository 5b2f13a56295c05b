package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A TCX activity or course as it is read: its name, whether it is a course, and its points
 * grouped in segments (one per lap or track of the file).
 */
public class TcxActivity {
    public String name;
    public boolean course;
    public final List<List<TcxTrackpoint>> segments = new ArrayList<>();

    public TcxActivity() {
    }

    /** Adds a point to the current segment. */
    public void addPoint(TcxTrackpoint point) {
        if (segments.isEmpty()) newSegment();
        segments.get(segments.size() - 1).add(point);
    }

    /** Starts a new segment (unless the current one is still empty). */
    public void newSegment() {
        if (segments.isEmpty() || !segments.get(segments.size() - 1).isEmpty()) segments.add(new ArrayList<>());
    }

    /** The activity's name (its Id, a start time, or the course name). */
    public void setName(String name) {
        this.name = name;
    }

    /** Whether it is a course (a route to follow) rather than a recorded activity. */
    public void setCourse(boolean course) {
        this.course = course;
    }

    /**
     * The track of the activity, or null when it has no point.
     */
    public Track toTrack() {
        List<PolylineShape> shapes = new ArrayList<>();
        Track track = new Track();
        for (List<TcxTrackpoint> points : segments) {
            if (points.isEmpty()) continue;
            List<TrackPoint> list = new ArrayList<>();
            for (TcxTrackpoint p : points) {
                TrackPoint tp;
                if (p.heartRate > 0 || p.cadence > 0) {
                    SensorTrackPoint sp = new SensorTrackPoint(p.lon, p.lat, p.altitude, p.time);
                    if (p.heartRate > 0) sp.setSensorValue(0, p.heartRate);
                    if (p.cadence > 0) sp.setSensorValue(1, p.cadence);
                    tp = sp;
                } else {
                    tp = new TrackPoint(p.lon, p.lat, p.altitude, p.time);
                }
                list.add(tp);
            }
            PolylineShape shape = new PolylineShape(track);
            shape.setPointsWithLength(list);
            shapes.add(shape);
        }
        if (shapes.isEmpty()) return null;
        track.setSegments(shapes);
        if (name != null && !name.isEmpty()) track.setBaseName(name);
        TrackStorage.attach(track);
        return track;
    }
}
