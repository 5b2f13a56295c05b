/*
 * Builds one new track from a list of tracks. It copies every point so the result shares no point
 * objects with its sources. The waypoints of all inputs are collected and added after the segments
 * are set.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins several tracks into a new one named name: their waypoints together, and their segments
 * either kept apart (split) or joined into one segment in order.
 */
public abstract class TrackMerger {

    public static Track merge(List tracks, boolean split, String name) {
        Track result = new Track();
        if (name != null) result.setBaseName(name);
        List<PolylineShape> segments = new ArrayList<>();
        List<TrackPoint> joined = new ArrayList<>();
        List<MapOverlayItem> markers = new ArrayList<>();
        for (Object o : tracks) {
            Track t = (Track) o;
            markers.addAll(t.getMarkers());
            for (PolylineShape segment : t.getSegments()) {
                List<TrackPoint> points = new ArrayList<>();
                try {
                    // The cast expects every point of the segment to be a TrackPoint. unlockRead
                    // sits in finally so it follows getPoints even when a cast or clone throws.
                    for (Object p : segment.getPoints()) points.add(((TrackPoint) p).clone());
                } finally {
                    segment.unlockRead();
                }
                // Empty segments are dropped in both modes.
                if (points.isEmpty()) continue;
                if (split) {
                    PolylineShape copy = new PolylineShape(result);
                    copy.copyStyleFrom(segment);
                    copy.setPointsWithLength(points);
                    // In split mode each non-empty source segment becomes its own segment and
                    // keeps its style.
                    segments.add(copy);
                } else {
                    joined.addAll(points);
                }
            }
        }
        // In joined mode the points follow the order of the input list and then of each track's
        // segments. The single segment gets no copied style, and no segment is made when no points
        // were found.
        if (!split && !joined.isEmpty()) {
            PolylineShape one = new PolylineShape(result);
            one.setPointsWithLength(joined);
            segments.add(one);
        }
        result.setSegments(segments);
        for (MapOverlayItem m : markers) result.addMarker(m, false, true);
        TrackStorage.attach(result);
        return result;
    }
}
