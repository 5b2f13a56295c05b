/*
 * Edits a route's track on the map. drawLayer paints each segment as a path with a dot per point
 * and a dot per waypoint, while findItemAt, selectAt, moveSelected and insertPointAt turn map
 * pixels into selections and edits. Positions go to pixels and back through the coefficient
 * provider held by the base layer, so hit-testing, moving and drawing do nothing until it is set.
 * The selection is a segment and point index or a waypoint; setTrack clears it, and endMove
 * recalculates the track after a move.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityRouteEditor;

import java.util.List;

/**
 * The route editor's layer: draws the edited track with a handle on every point, and finds,
 * selects, moves and inserts points and waypoints at map pixels of the level shown.
 */
public class TrackEditOverlay extends BaseOverlay {

    /** A selected point: its segment and its place in that segment. */
    public static class SelectedPoint {
        /**
         * Plain indices into track.getSegments() and that segment's point list, so
         * getSelectedTrackPoint and getSelectedSegment check them against the current sizes before
         * use.
         */
        public final int segmentIndex;
        public final int pointIndex;

        public SelectedPoint(int segmentIndex, int pointIndex) {
            this.segmentIndex = segmentIndex;
            this.pointIndex = pointIndex;
        }
    }

    public Track track;
    public SelectedPoint selectedPoint;
    public MapOverlayItem selectedWpt;
    public float zoom = 1f;
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared output of toPixels; each caller reads it right after the call, before the next
     * conversion overwrites it.
     */
    private final int[] xy = new int[2];

    public TrackEditOverlay() {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.BLUE);
        handlePaint.setColor(Color.WHITE);
        selectedPaint.setColor(Color.RED);
    }

    public void setTrack(Track track) {
        this.track = track;
        selectedPoint = null;
        selectedWpt = null;
    }

    public Track getTrack() {
        return track;
    }

    /**
     * After the map or its zoom changed; the map level's coefficients arrive through
     * rebuildPathAsync like for every layer, and the drawing follows on the next frame.
     */
    public void update(Object map, float zoom) {
        this.zoom = zoom;
        // ready follows only whether a coefficient provider is present.
        ready = coefficientProvider != null;
    }

    private float tolerance() {
        // 24 dp of reach: at density 2 a tap within 48 pixels hits.
        return 24f * Aplicacion.instance.config.density;
    }

    private boolean toPixels(double lat, double lon) {
        if (coefficientProvider == null) return false;
        coefficientProvider.getTransformedInts(lat, lon, xy);
        return true;
    }

    private static List<TrackPoint> points(PolylineShape segment) {
        try {
            // Copies the points so the loops work on a fixed list, and releases the segment's read
            // lock in finally whatever the copy does.
            return new java.util.ArrayList<>((List<TrackPoint>) segment.getPoints());
        } finally {
            segment.unlockRead();
        }
    }

    /**
     * The waypoint or track point under map pixel x, y (waypoints first), with its position
     * before any move; null when there is none. It becomes the selection.
     */
    public MapContext.OverlayListener findItemAt(int x, int y) {
        if (track == null || coefficientProvider == null) return null;
        float tol = tolerance();
        // Waypoints are tested first, so a waypoint lying over a track point wins; the first item
        // within reach is taken, not the nearest.
        for (MapOverlayItem wpt : track.getMarkers()) {
            if (toPixels(wpt.latitude, wpt.longitude) && Math.hypot(xy[0] - x, xy[1] - y) < tol) {
                selectedWpt = wpt;
                selectedPoint = null;
                MapContext.OverlayListener hit = new MapContext.OverlayListener(x, y, wpt.latitude, wpt.longitude, 1f, 0f, 0);
                hit.wpt = wpt;
                return hit;
            }
        }
        List<PolylineShape> segments = track.getSegments();
        for (int s = 0; s < segments.size(); s++) {
            List<TrackPoint> pts = points(segments.get(s));
            for (int i = 0; i < pts.size(); i++) {
                TrackPoint p = pts.get(i);
                if (toPixels(p.lat, p.lon) && Math.hypot(xy[0] - x, xy[1] - y) < tol) {
                    selectedPoint = new SelectedPoint(s, i);
                    selectedWpt = null;
                    MapContext.OverlayListener hit = new MapContext.OverlayListener(x, y, p.lat, p.lon, 1f, 0f, 0);
                    hit.point = p;
                    return hit;
                }
            }
        }
        return null;
    }

    /**
     * Selects the nearest track point and the nearest waypoint within reach of map pixel x, y.
     * Returns how many were selected (0, 1 or 2).
     */
    public int selectAt(int x, int y) {
        if (track == null || coefficientProvider == null) return 0;
        float tol = tolerance();
        // The search starts at the tolerance, so only items closer than it can be chosen, and the
        // nearest one wins.
        double best = tol;
        selectedWpt = null;
        for (MapOverlayItem wpt : track.getMarkers()) {
            if (!toPixels(wpt.latitude, wpt.longitude)) continue;
            double d = Math.hypot(xy[0] - x, xy[1] - y);
            if (d < best) {
                best = d;
                selectedWpt = wpt;
            }
        }
        // The bound is reset so the point search does not depend on how near the chosen waypoint
        // was.
        best = tol;
        selectedPoint = null;
        List<PolylineShape> segments = track.getSegments();
        for (int s = 0; s < segments.size(); s++) {
            List<TrackPoint> pts = points(segments.get(s));
            for (int i = 0; i < pts.size(); i++) {
                if (!toPixels(pts.get(i).lat, pts.get(i).lon)) continue;
                double d = Math.hypot(xy[0] - x, xy[1] - y);
                if (d < best) {
                    best = d;
                    selectedPoint = new SelectedPoint(s, i);
                }
            }
        }
        // With 48 px of reach, a waypoint 10 px away and a point 20 px away give 2.
        return (selectedWpt != null ? 1 : 0) + (selectedPoint != null ? 1 : 0);
    }

    /**
     * Inserts a point at lat, lon into the segment piece nearest to it. Returns where it went, or
     * null when the track has no piece to insert into.
     */
    public ActivityRouteEditor.PointRef insertPointAt(double lat, double lon) {
        if (track == null) return null;
        int bestSeg = -1, bestIndex = -1;
        double best = Double.MAX_VALUE;
        List<PolylineShape> segments = track.getSegments();
        for (int s = 0; s < segments.size(); s++) {
            List<TrackPoint> pts = points(segments.get(s));
            // Starts at 1 so each step measures the piece from point i-1 to point i; a segment
            // with fewer than two points offers none.
            for (int i = 1; i < pts.size(); i++) {
                double d = SegmentMath.distanceToSegment(pts.get(i - 1), pts.get(i), lat, lon);
                if (d < best) {
                    best = d;
                    bestSeg = s;
                    bestIndex = i;
                }
            }
        }
        // bestSeg stays -1 only when no segment has two points.
        if (bestSeg < 0) return null;
        // The new point takes the elevation model's height at lat, lon, or 0 when it reports no
        // data, and time 0; note that TrackPoint takes lon before lat.
        TrackPoint point = new TrackPoint(lon, lat, Geodesy.getInstance().getElevation(lat, lon), 0L);
        if (point.altitude <= Geodesy.NO_DATA) point.altitude = 0f;
        // Inserting at index i puts the point between i-1 and i, the ends of the nearest piece.
        segments.get(bestSeg).insertPoint(point, bestIndex);
        ActivityRouteEditor.PointRef ref = new ActivityRouteEditor.PointRef();
        ref.segmentIndex = bestSeg;
        ref.pointIndex = bestIndex;
        ref.point = point;
        return ref;
    }

    /** Moves the selected point or waypoint by dx, dy map pixels. */
    public void moveSelected(float dx, float dy) {
        if (track == null || coefficientProvider == null) return;
        float scale = 1f;
        double[] ll = new double[2];
        if (selectedWpt != null) {
            // The current position goes to pixels, is shifted by dx, dy and converted back, so a
            // 10 px drag moves it by the ground distance that 10 px span at this level.
            toPixels(selectedWpt.latitude, selectedWpt.longitude);
            coefficientProvider.getDoubleArray((int) (xy[0] + dx / scale), (int) (xy[1] + dy / scale), ll);
            selectedWpt.latitude = ll[0];
            selectedWpt.longitude = ll[1];
        } else if (selectedPoint != null) {
            // Null when the stored indices no longer fit the track, and then nothing moves.
            TrackPoint p = getSelectedTrackPoint();
            if (p == null) return;
            toPixels(p.lat, p.lon);
            coefficientProvider.getDoubleArray((int) (xy[0] + dx / scale), (int) (xy[1] + dy / scale), ll);
            p.lat = p.lat = ll[0];
            p.lon = p.lon = ll[1];
        }
    }

    /** A move ended: distances and statistics follow the new positions. */
    public void endMove() {
        // Only here are distances and statistics brought up to date; moveSelected alone leaves
        // them stale.
        if (track != null) track.recalculate();
    }

    private TrackPoint getSelectedTrackPoint() {
        if (track == null || selectedPoint == null || selectedPoint.segmentIndex >= track.getSegments().size()) return null;
        List<TrackPoint> pts = points(track.getSegments().get(selectedPoint.segmentIndex));
        return selectedPoint.pointIndex < pts.size() ? pts.get(selectedPoint.pointIndex) : null;
    }

    public SelectedPoint getSelectedPoint() {
        return selectedPoint;
    }

    public PolylineShape getSelectedSegment() {
        if (track == null || selectedPoint == null || selectedPoint.segmentIndex >= track.getSegments().size()) return null;
        return track.getSegments().get(selectedPoint.segmentIndex);
    }

    public MapOverlayItem getSelectedWpt() {
        return selectedWpt;
    }

    public void clearSelectedPoint() {
        selectedPoint = null;
    }

    public void clearSelectedWpt() {
        selectedWpt = null;
    }

    @Override
    public void drawLayer(Canvas canvas, int pass, int originX, int originY, int width, int height, float rotation, float scale) {
        // Draws only on pass 1 and only once the provider is set.
        if (track == null || coefficientProvider == null || pass != 1) return;
        float density = Aplicacion.instance.config.density;
        // Sizes are divided by the canvas scale so lines and dots keep their screen size; at
        // density 2 and scale 2 the line is 3 units wide.
        float s = scale > 0 ? scale : 1f;
        linePaint.setStrokeWidth(3f * density / s);
        List<PolylineShape> segments = track.getSegments();
        for (int si = 0; si < segments.size(); si++) {
            List<TrackPoint> pts = points(segments.get(si));
            Path path = new Path();
            for (int i = 0; i < pts.size(); i++) {
                toPixels(pts.get(i).lat, pts.get(i).lon);
                // Pixels are made relative to the origin of the area being drawn.
                if (i == 0) path.moveTo(xy[0] - originX, xy[1] - originY);
                else path.lineTo(xy[0] - originX, xy[1] - originY);
            }
            canvas.drawPath(path, linePaint);
            for (int i = 0; i < pts.size(); i++) {
                toPixels(pts.get(i).lat, pts.get(i).lon);
                // The selected point gets a 7-unit red dot, every other point a 4-unit white one.
                boolean sel = selectedPoint != null && selectedPoint.segmentIndex == si && selectedPoint.pointIndex == i;
                canvas.drawCircle(xy[0] - originX, xy[1] - originY, (sel ? 7f : 4f) * density / s, sel ? selectedPaint : handlePaint);
            }
        }
        for (MapOverlayItem wpt : track.getMarkers()) {
            toPixels(wpt.latitude, wpt.longitude);
            // Waypoints are drawn with the line paint unless selected.
            canvas.drawCircle(xy[0] - originX, xy[1] - originY, 6f * density / s, wpt == selectedWpt ? selectedPaint : linePaint);
        }
    }
}
