/*
 * Turns each followed person's recorded points into a Path in projected pixel coordinates on a
 * worker thread, then hands the list to the layer on the main thread. A cancelled task stops
 * between tracks and does not publish, so only the newest build replaces the paths.
 */
package unnamed;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class PathBuildTask extends GeocodeTask {
    public final MultiTrackOverlay overlay;
    public final HashMap tracks;

    public PathBuildTask(MultiTrackOverlay overlay, HashMap tracks) {
        this.overlay = overlay;
        this.tracks = tracks;
    }

    @Override
    public void run() {
        // point receives each projection and last holds the previous vertex, so consecutive points
        // landing on the same pixel add no line.
        final int[] point = new int[2];
        final int[] last = new int[2];
        ArrayList paths = new ArrayList();
        for (MultiTrackLayer.TrackEntry entry : (Collection<MultiTrackLayer.TrackEntry>) tracks.values()) {
            Path path = new Path();
            for (PolylineShape segment : entry.track.getSegments()) {
                if (segment.size() > 0) {
                    GeoPoint start = segment.firstPoint();
                    MultiTrackOverlay.getProjection(overlay).getTransformedInts(start.latitude, start.longitude, point);
                    path.moveTo(point[0], point[1]);
                    last[0] = point[0];
                    last[1] = point[1];
                }
                try {
                    for (GeoPoint next : (List<TrackPoint>) segment.getPoints()) {
                        MultiTrackOverlay.getPathProjection(overlay).getTransformedInts(next.latitude, next.longitude, point);
                        if (point[0] != last[0] || point[1] != last[1]) {
                            path.lineTo(point[0], point[1]);
                            last[0] = point[0];
                            last[1] = point[1];
                        }
                    }
                } finally {
                    // unlockRead runs in finally so the segment is released even if the loop
                    // throws.
                    segment.unlockRead();
                }
            }
            if (cancelled) {
                break;
            }
            // point still holds the last projected vertex, which updateBounds receives with the
            // projection.
            entry.marker.updateBounds(MultiTrackOverlay.getPointProjection(overlay), point);
            paths.add(path);
        }
        overlay.layer.app.runOnMainThread(() -> {
            // Checked again because cancel can arrive after the loop ends but before this runs.
            if (cancelled) return;
            MultiTrackLayer.setTracePaths(overlay.layer, paths);
            MultiTrackOverlay.setReady(overlay, true);
            overlay.layer.app.progressNotifier.post(new AppEvent(0));
        });
    }
}
