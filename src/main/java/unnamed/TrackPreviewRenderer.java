/*
 * Renders a track's preview picture for lists and can store it in the track's database row. The
 * bounds come from the segment points only. The shape is scaled to leave at least 8 pixels on each
 * side and is centred, with longitude corrected by the cosine of the middle latitude. Segments are
 * stroked in their own colours, and optional waypoint dots are drawn over them.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.obdera.oruxmaps.daos.TrackDBAdapter;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Draws the small picture of a track shown in the track lists: its segments in their colours
 * (and its waypoints as dots when asked) fitted to a square, and stores it with the track.
 */
public class TrackPreviewRenderer {
    private static final TrackPreviewRenderer INSTANCE = new TrackPreviewRenderer();
    /**
     * Side of the square preview in pixels.
     */
    public static final int SIZE = 192;

    public static TrackPreviewRenderer getInstance() {
        return INSTANCE;
    }

    /**
     * transparent leaves the background clear (white otherwise); withMarkers draws the waypoints;
     * store writes the PNG into the track's database row (when it has one). Null for a track
     * without points.
     */
    public Bitmap renderPreview(Track track, boolean transparent, boolean withMarkers, boolean store) {
        // computeBounds serves only as a check for an empty track; the box used for drawing is
        // measured again from the points below.
        double[] b = track.computeBounds(true);
        if (b == null || track.getFirstPoint() == null) return null;
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (PolylineShape segment : track.getSegments()) {
            try {
                for (Object o : segment.getPoints()) {
                    TrackPoint p = (TrackPoint) o;
                    minLat = Math.min(minLat, p.lat);
                    maxLat = Math.max(maxLat, p.lat);
                    minLon = Math.min(minLon, p.lon);
                    maxLon = Math.max(maxLon, p.lon);
                }
            } finally {
                segment.unlockRead();
            }
        }
        // Longitude spans are scaled by the cosine of the middle latitude, and spans are floored
        // at 1e-9 so a single point does not divide by zero.
        double cos = Math.cos(Math.toRadians((minLat + maxLat) / 2));
        double spanX = Math.max(1e-9, (maxLon - minLon) * cos), spanY = Math.max(1e-9, maxLat - minLat);
        // 176 of the 192 pixels are usable. For spans of 0.01 by 0.02 the scale is 8800, giving a
        // 88×176 shape with offX = 52 and offY = 8.
        double scale = (SIZE - 16) / Math.max(spanX, spanY);
        float offX = (float) ((SIZE - spanX * scale) / 2), offY = (float) ((SIZE - spanY * scale) / 2);
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (!transparent) canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        for (PolylineShape segment : track.getSegments()) {
            Path path = new Path();
            try {
                List points = segment.getPoints();
                for (int i = 0; i < points.size(); i++) {
                    TrackPoint p = (TrackPoint) points.get(i);
                    float x = offX + (float) ((p.lon - minLon) * cos * scale);
                    // Latitude is measured up from the bottom edge, so north is up. In the example
                    // above, maxLat lands at y = 192 − 8 − 176 = 8.
                    float y = SIZE - offY - (float) ((p.lat - minLat) * scale);
                    if (i == 0) path.moveTo(x, y);
                    else path.lineTo(x, y);
                }
            } finally {
                segment.unlockRead();
            }
            // Unlike the stroke colour of the larger renderer, the segment colour keeps its own
            // alpha here. A value of 0 becomes red.
            paint.setColor(segment.strokeColor != 0 ? segment.strokeColor : Color.RED);
            canvas.drawPath(path, paint);
        }
        if (withMarkers) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLUE);
            // Waypoints did not count towards the bounds, so dots outside the track's box can fall
            // partly or fully off the picture.
            for (MapOverlayItem m : track.getMarkers()) {
                float x = offX + (float) ((m.longitude - minLon) * cos * scale);
                float y = SIZE - offY - (float) ((m.latitude - minLat) * scale);
                canvas.drawCircle(x, y, 4f, paint);
            }
        }
        // A negative trackId means the track has no database row, so nothing is stored. The bitmap
        // is returned either way.
        if (store && track.trackId >= 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            TrackDBAdapter.sharedInstance().updateTrackBlob(track.trackId, out.toByteArray());
        }
        return bitmap;
    }
}
