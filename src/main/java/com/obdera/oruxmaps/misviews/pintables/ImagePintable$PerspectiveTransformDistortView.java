/*
 * Warps a bitmap onto a quadrilateral that the user shapes by dragging four corner handles. init
 * places the corners on a 350 × 480 px rectangle and loads the image. onTouch moves the corner
 * near the touch and invalidates the view. onDraw then builds a perspective matrix from the
 * image's corners to the handles, draws the warped bitmap, and overlays the outline and the
 * handles.
 */
package com.obdera.oruxmaps.misviews.pintables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obdera.oruxmapsbeta.R;

public class ImagePintable$PerspectiveTransformDistortView extends View implements
        View.OnTouchListener {

    public Paint linePaint;
    public Paint cornerPaint;
    public Point topLeft;
    public Point topRight;
    public Point bottomLeft;
    public Point bottomRight;
    public int top;
    public int left;
    public int bottom;
    public int right;
    public int touchX;
    public int touchY;

    public Bitmap image;
    public Matrix matrix;

    public boolean redrawNeeded = true;

    public ImagePintable$PerspectiveTransformDistortView(Context context) {
        super(context);
        init();
    }

    public ImagePintable$PerspectiveTransformDistortView(Context context,
                                                         AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImagePintable$PerspectiveTransformDistortView(Context context,
                                                         AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Compares squared distances with a strict less-than, so a point exactly at range is not near;
     * (0,0) to (30,40) gives 2500, which is not below 1600 for range 40.
     */
    public final boolean isNear(float ax, float ay, float bx, float by, float range) {
        return Math.pow(ax - bx, 2) + Math.pow(ay - by, 2) < Math.pow(range, 2);
    }

    public final void init() {
        this.setOnTouchListener(this);

        linePaint = new Paint();
        linePaint.setColor(Color.RED);
        linePaint.setAntiAlias(true);
        linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.BEVEL);
        linePaint.setStrokeCap(Paint.Cap.BUTT);
        linePaint.setStrokeWidth(3);

        cornerPaint = new Paint();
        cornerPaint.setColor(Color.BLUE);
        cornerPaint.setAntiAlias(true);
        cornerPaint.setDither(true);
        cornerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        cornerPaint.setStrokeJoin(Paint.Join.BEVEL);
        cornerPaint.setStrokeCap(Paint.Cap.BUTT);

        // Initial handle positions in view pixels.
        left = 90;
        top= 40;
        right = 440;
        bottom = 520;


        topRight = new Point(right, top);
        bottomRight = new Point(right, bottom);

        topLeft = new Point(left, top);

        bottomLeft = new Point(left, bottom);

        image = BitmapFactory.decodeResource(getResources(), R.drawable.w04d);

        matrix = new Matrix();
    }


    @Override
    public void onDraw(Canvas canvas) {

        // Each draw clears the whole view to white first.
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        // Image corners in slots 0-7, dragged corner points in slots 8-15
        float dst[] = new float[16];

        // Source corners run TL, BL, BR, TR, matching the handle order in slots 8-15; changing
        // either order would twist or flip the image.
        dst[0] = 0;
        dst[1] = 0;
        dst[2] = 0;
        dst[3] = imageHeight;
        dst[4] = imageWidth;
        dst[5] = imageHeight;
        dst[6] = imageWidth;
        dst[7] = 0;

        dst[8] = topLeft.x;
        dst[9] = topLeft.y;

        dst[10] = bottomLeft.x;
        dst[11] = bottomLeft.y;

        dst[12] = bottomRight.x;
        dst[13] = bottomRight.y;

        dst[14] = topRight.x;
        dst[15] = topRight.y;

        // With four point pairs, setPolyToPoly solves a full perspective mapping from image pixels
        // to the handles.
        matrix.setPolyToPoly(dst, 0, dst, 8, 4);

        canvas.drawBitmap(image, matrix,null);

        redrawNeeded = false;

        // The outline and handles are drawn after the bitmap so they stay on top.
        canvas.drawLine(topLeft.x, topLeft.y, bottomLeft.x, bottomLeft.y, linePaint);
        canvas.drawLine(topLeft.x, topLeft.y, topRight.x, topRight.y, linePaint);
        canvas.drawLine(topRight.x, topRight.y, bottomRight.x, bottomRight.y, linePaint);
        canvas.drawLine(bottomLeft.x, bottomLeft.y, bottomRight.x, bottomRight.y, linePaint);

        canvas.drawCircle(topLeft.x, topLeft.y, 10, cornerPaint);
        canvas.drawCircle(topRight.x, topRight.y, 10, cornerPaint);
        canvas.drawCircle(bottomLeft.x, bottomLeft.y, 10, cornerPaint);
        canvas.drawCircle(bottomRight.x, bottomRight.y, 10, cornerPaint);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        touchX = (int)event.getX();
        touchY = (int)event.getY();

        // Corners are tested in a fixed order and only the first within 40 px moves, so when
        // handles overlap top-left wins. A drag keeps working while each move event stays within
        // 40 px of the corner's last position.
        if (isNear(touchX, touchY, topLeft.x, topLeft.y , 40)) {
            redrawNeeded = true;
            topLeft.set(touchX, touchY);
        }else if (isNear(touchX, touchY, topRight.x, topRight.y , 40)) {
            redrawNeeded = true;
            topRight.set(touchX, touchY);
        }else if (isNear(touchX, touchY, bottomLeft.x, bottomLeft.y , 40)) {
            redrawNeeded = true;
            bottomLeft.set(touchX, touchY);
        }else if (isNear(touchX, touchY, bottomRight.x, bottomRight.y , 40)) {
            redrawNeeded = true;
            bottomRight.set(touchX, touchY);
        }

        // Invalidates on every event even when no corner moved; returning true consumes the touch,
        // so move events keep arriving.
        invalidate();
        return true;
    }



}
