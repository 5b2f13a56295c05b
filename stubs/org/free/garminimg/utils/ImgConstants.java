// Stand-in for the garminimg library (JGarminImgParser, org.free.garminimg; not served by Maven Central).
package org.free.garminimg.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the garminimg library: how each Garmin type (polyline, polygon, point) is drawn.
 * A TYP file replaces the built-in descriptions through the add...Description methods.
 */
public class ImgConstants {

    /** Draws a polyline path. */
    public interface PolylinePainter {
        void draw(Canvas canvas, Path path);
    }

    /** A line drawn with a repeated bitmap. */
    public static class BitmapPolylinePainter implements PolylinePainter {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public BitmapPolylinePainter(Bitmap bitmap) {
            paint.setStyle(Paint.Style.STROKE);
            if (bitmap != null) {
                paint.setStrokeWidth(bitmap.getHeight());
                paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            }
        }

        @Override
        public void draw(Canvas canvas, Path path) {
            canvas.drawPath(path, paint);
        }
    }

    /** A line with one paint. */
    public static class SimplePolylinePainter implements PolylinePainter {
        public final Paint paint;

        public SimplePolylinePainter(Paint paint) {
            this.paint = paint;
        }

        @Override
        public void draw(Canvas canvas, Path path) {
            canvas.drawPath(path, paint);
        }
    }

    /** A line with a border: the outer paint first, the inner one over it. */
    public static class DoublePolylinePainter implements PolylinePainter {
        public final Paint outer;
        public final Paint inner;

        public DoublePolylinePainter(Paint outer, Paint inner) {
            this.outer = outer;
            this.inner = inner;
        }

        @Override
        public void draw(Canvas canvas, Path path) {
            canvas.drawPath(path, outer);
            canvas.drawPath(path, inner);
        }
    }

    public static class PolylineDescription {
        public final int type;
        public final String name;
        public final boolean ignore;
        public final PolylinePainter painter;
        public final int priority;

        public PolylineDescription(int type, String name, boolean ignore, PolylinePainter painter, int priority) {
            this.type = type;
            this.name = name;
            this.ignore = ignore;
            this.painter = painter;
            this.priority = priority;
        }
    }

    public static class PolygonDescription {
        public final int type;
        public final String name;
        public final boolean ignore;
        public final Paint paint;
        public final int priority;

        public PolygonDescription(int type, String name, boolean ignore, Paint paint, int priority) {
            this.type = type;
            this.name = name;
            this.ignore = ignore;
            this.paint = paint;
            this.priority = priority;
        }
    }

    public static class PointDescription {
        public final int type;
        public final String name;
        public final Bitmap icon;
        public final boolean ignore;
        public final boolean showLabel;
        public final int minResolution;

        public PointDescription(int type, String name, int[][] icon, boolean ignore, boolean showLabel, int minResolution) {
            this.type = type;
            this.name = name;
            this.icon = CustomPaint.toBitmap(icon);
            this.ignore = ignore;
            this.showLabel = showLabel;
            this.minResolution = minResolution;
        }
    }

    private static final Map<Integer, PolylineDescription> POLYLINES = new HashMap<>();
    private static final Map<Integer, PolygonDescription> POLYGONS = new HashMap<>();
    private static final Map<Integer, PointDescription> POINTS = new HashMap<>();

    public static synchronized void addPolylineDescription(int type, PolylineDescription d) {
        POLYLINES.put(type, d);
    }

    public static synchronized void addPolygonDescription(int type, PolygonDescription d) {
        POLYGONS.put(type, d);
    }

    public static synchronized void addPointDescription(int type, PointDescription d) {
        POINTS.put(type, d);
    }

    public static synchronized PolylineDescription getPolylineDescription(int type) {
        return POLYLINES.get(type);
    }

    public static synchronized PolygonDescription getPolygonDescription(int type) {
        return POLYGONS.get(type);
    }

    public static synchronized PointDescription getPointDescription(int type) {
        return POINTS.get(type);
    }
}
