/*
 * Builds a square picture of a track's shape from its segment points and waypoints. One bounding
 * box is taken over every point that will be drawn, and that box is scaled to fit inside a fixed
 * margin and centred. Longitudes are multiplied by the cosine of the box's middle latitude so that
 * shapes keep their proportions away from the equator. Segments are drawn first and waypoints on
 * top.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a track as a small picture (a thumbnail of its shape): the points fitted into a square
 * with a margin, north up, longitudes scaled by the cosine of the mean latitude. Rendering runs
 * when the returned task is subscribed to; a track without points gives a null picture.
 */
public class TrackImageRenderer {
    /**
     * Side of the square picture in pixels; the stroke width, margin and dot radius are all
     * derived from it.
     */
    public static final int SIZE = 400;
    private static final TrackImageRenderer INSTANCE = new TrackImageRenderer();

    public static TrackImageRenderer getInstance() {
        return INSTANCE;
    }

    /**
     * drawSegments: the segments as lines; drawMarkers: the waypoints as dots; fillClosed: closed
     * segments (areas) filled with their colour, half transparent.
     */
    public ObservableSingle<Bitmap> renderTrack(final Track track, final boolean drawSegments, final boolean drawMarkers,
                                                final boolean fillClosed) {
        return ObservableSingle.fromCallable(() -> render(track, drawSegments, drawMarkers, fillClosed));
    }

    /**
     * Draws on the calling thread. Returns null for a null track, or when the enabled parts hold
     * no points.
     */
    public Bitmap render(Track track, boolean drawSegments, boolean drawMarkers, boolean fillClosed) {
        if (track == null) return null;
        List<GeoPoint> all = new ArrayList<>();
        if (drawSegments) {
            // Only the enabled parts go into the box, so a hidden part cannot stretch the picture.
            for (PolylineShape segment : track.getSegments()) all.addAll((List<GeoPoint>) segment.copyPoints());
        }
        if (drawMarkers) all.addAll(track.getMarkers());
        if (all.isEmpty()) return null;
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (GeoPoint p : all) {
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLon = Math.min(minLon, p.longitude);
            maxLon = Math.max(maxLon, p.longitude);
        }
        // Longitude degrees shrink with latitude. For example, at a middle latitude of 60° the
        // factor is 0.5, so 0.02° of longitude counts as wide as 0.01° of latitude.
        final double cos = Math.cos(Math.toRadians((minLat + maxLat) / 2));
        // The 1e-9 floor keeps the scale finite when all points share a latitude or longitude,
        // such as a single point.
        double width = Math.max((maxLon - minLon) * cos, 1e-9);
        double height = Math.max(maxLat - minLat, 1e-9);
        final float margin = SIZE * 0.08f;
        // With SIZE 400 the margin is 32 and 336 pixels remain. A box 0.02 wide and 0.01 high
        // gives a scale of 16800, so the shape is 336×168 pixels and offY = 32 + 84 = 116.
        final double scale = (SIZE - 2 * margin) / Math.max(width, height);
        final double offX = margin + (SIZE - 2 * margin - width * scale) / 2;
        final double offY = margin + (SIZE - 2 * margin - height * scale) / 2;
        // Points are measured from the west edge and from the north edge, so north is up and y
        // grows southwards.
        final double left = minLon, top = maxLat;

        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(SIZE / 100f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (drawSegments) {
            for (PolylineShape segment : track.getSegments()) {
                List<GeoPoint> points = (List<GeoPoint>) segment.copyPoints();
                if (points.isEmpty()) continue;
                Path path = new Path();
                for (int i = 0; i < points.size(); i++) {
                    GeoPoint p = points.get(i);
                    float x = (float) (offX + (p.longitude - left) * cos * scale);
                    float y = (float) (offY + (top - p.latitude) * scale);
                    if (i == 0) path.moveTo(x, y);
                    else path.lineTo(x, y);
                }
                // A stroke colour of 0 counts as unset and becomes red.
                int color = segment.strokeColor != 0 ? segment.strokeColor : Color.RED;
                if (fillClosed && segment.closed) {
                    path.close();
                    paint.setStyle(Paint.Style.FILL);
                    // Keeps the segment's RGB and sets alpha to 0x70, about 44% opaque. The fill
                    // is drawn before the outline so the outline stays on top.
                    paint.setColor((color & 0x00FFFFFF) | 0x70000000);
                    canvas.drawPath(path, paint);
                }
                // The paint is shared across segments, so the style and colour are set again for
                // every path.
                paint.setStyle(Paint.Style.STROKE);
                // Forces full opacity on the outline whatever alpha the segment colour had.
                paint.setColor(color | 0xFF000000);
                canvas.drawPath(path, paint);
            }
        }
        if (drawMarkers) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLUE);
            for (MapOverlayItem p : track.getMarkers()) {
                float x = (float) (offX + (p.longitude - left) * cos * scale);
                float y = (float) (offY + (top - p.latitude) * scale);
                // Dot radius is 400/60, about 6.7 pixels.
                canvas.drawCircle(x, y, SIZE / 60f, paint);
            }
        }
        return bitmap;
    }
}
