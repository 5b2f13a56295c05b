/*
 * Draws the track as short lines between consecutive points and matches each line to a slope
 * segment by the distance covered so far. setSegments supplies the track and its segments, setMap
 * provides the projection, and drawLayer then does all its work in pass 1 only. along is not reset
 * between track segments, so the distance keeps adding up across the whole track, the same way the
 * segments' distance from the start does.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.utils.SlopeSegment;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a track on the map coloured by its climbing segments: each piece of the track takes the
 * colour of the slope of the segment it lies in (by distance from the start); pieces outside any
 * segment, and skipped segments unless all are shown, are grey. The selected segment is drawn
 * thicker.
 */
public class SegmentsOverlay extends BaseOverlay {
    public Track track;
    public List<SlopeSegment> segments = new ArrayList<>();
    public boolean showSkipped;
    public boolean showFlags;
    public boolean markersOnly;
    public int selectedSegment = -1;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch buffers for the two projected ends of a line. Every line reuses them, so drawing
     * allocates nothing per line.
     */
    private final int[] a = new int[2], b = new int[2];

    public SegmentsOverlay() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** The map shown and its level, so the track can be placed. */
    public void setMap(MapSource map, int levelIndex) {
        onMapChanged(map, levelIndex);
        // ready tracks whether onMapChanged left a projection available.
        ready = coefficientProvider != null;
    }

    public void setSegments(Track track, List<SlopeSegment> segments, boolean showSkipped, boolean showFlags, boolean markersOnly) {
        this.track = track;
        // The list is copied, so later changes by the caller do not change what is drawn. A null
        // list becomes empty, and then every line is drawn grey.
        this.segments = segments == null ? new ArrayList<>() : new ArrayList<>(segments);
        this.showSkipped = showSkipped;
        this.showFlags = showFlags;
        this.markersOnly = markersOnly;
    }

    public void setSelectedSegment(int index) {
        this.selectedSegment = index;
    }

    private int segmentAt(double distance) {
        for (int i = 0; i < segments.size(); i++) {
            SlopeSegment s = segments.get(i);
            // Both bounds are inclusive, so at a shared boundary the earlier segment wins. For
            // example, with segments covering 0–500 m and 500–900 m, a point at 500 m belongs to
            // the first.
            if (distance >= s.dFromStartPoint && distance <= s.dFromStartPoint + s.distance) return i;
        }
        return -1;
    }

    @Override
    public void drawLayer(Canvas canvas, int pass, int originX, int originY, int width, int height, float rotation, float scale) {
        if (pass != 1 || track == null || coefficientProvider == null || markersOnly) return;
        float density = Aplicacion.instance.config.density;
        // The stroke width is divided by the scale so lines keep their on-screen thickness when
        // the canvas is scaled. A scale of 0 or below is treated as 1.
        float s = scale > 0 ? scale : 1f;
        double along = 0;
        TrackPoint prev = null;
        for (PolylineShape segment : track.getSegments()) {
            List points;
            try {
                // The points are copied so that the read lock can be released right away, and the
                // drawing below then runs without holding it.
                points = new ArrayList(segment.getPoints());
            } finally {
                segment.unlockRead();
            }
            // prev is reset so that no line joins the end of one segment to the start of the next,
            // while along keeps counting.
            prev = null;
            for (Object o : points) {
                TrackPoint p = (TrackPoint) o;
                if (prev != null) {
                    double d = GeoUtils.distance(prev.lat, prev.lon, p.lat, p.lon);
                    // The midpoint of the line decides its segment. For example, a 40 m line
                    // starting at 480 m is tested at 500 m.
                    int index = segmentAt(along + d / 2);
                    SlopeSegment seg = index >= 0 ? segments.get(index) : null;
                    boolean colored = seg != null && (!seg.skip || showSkipped);
                    // avgSlope is multiplied by 100 before the colour lookup, so 0.08 gives 8.
                    paint.setColor(colored ? SlopeColors.colorFor(seg.avgSlope * 100) : 0xFF9E9E9E);
                    // The index >= 0 check matters when nothing is selected: otherwise unmatched
                    // lines (index -1) would equal selectedSegment -1 and be drawn thick.
                    paint.setStrokeWidth((index == selectedSegment && index >= 0 ? 8f : 4f) * density / s);
                    coefficientProvider.getTransformedInts(prev.lat, prev.lon, a);
                    coefficientProvider.getTransformedInts(p.lat, p.lon, b);
                    // The projected coordinates are absolute map pixels, so the view origin is
                    // subtracted from them.
                    canvas.drawLine(a[0] - originX, a[1] - originY, b[0] - originX, b[1] - originY, paint);
                    along += d;
                }
                prev = p;
            }
        }
    }
}
