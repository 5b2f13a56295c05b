/*
 * Keeps a heading in direccion and, on each draw, rotates the canvas about the view's centre
 * before the image view paints, so the image turns without being changed.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** An image turned around its center to a direction, in degrees clockwise (a compass needle). */
public class RotatingView extends AppCompatImageView {
    public float direccion;

    public RotatingView(Context context) {
        super(context);
    }

    public RotatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDireccion(float degrees) {
        // Equal headings skip invalidate; writing the public field directly also skips it.
        if (degrees != direccion) {
            direccion = degrees;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(direccion, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
