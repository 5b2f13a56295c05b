/*
 * Paints a text label on a rounded, semi-transparent panel with a thin white outline, then lets
 * the normal TextView drawing place the text on top.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Etiqueta con fondo redondeado semitransparente y borde blanco.
 */
public class TextViewTransparente extends AppCompatTextView {
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw so onDraw allocates nothing; it is resized to the measured view size
     * each time.
     */
    public final RectF bounds = new RectF();

    public TextViewTransparente(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public TextViewTransparente(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        fillPaint.setARGB(0x78, 0x31, 0x61, 0x73); // alfa 120, rgb 49 97 115
        strokePaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF); // blanco opaco
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);
    }

    @Override
    public void onDraw(Canvas canvas) {
        bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        // The fill goes first and the 2 px stroke over it, both with 5 px corner radii.
        canvas.drawRoundRect(bounds, 5, 5, fillPaint);
        canvas.drawRoundRect(bounds, 5, 5, strokePaint);
        // Called last so the text lands over the fill and border; calling it first would bury the
        // text under the fill.
        super.onDraw(canvas);
    }
}
