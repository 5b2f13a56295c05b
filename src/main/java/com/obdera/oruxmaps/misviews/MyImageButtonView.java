/*
 * Draws a horizontal line over the button's normal image, in a colour and width set through the
 * setters. It previews the style a tool draws with. init runs from every constructor so the stroke
 * style and round caps always apply.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * A button that shows a line in the chosen colour and stroke width (the style a tool draws with).
 */
public class MyImageButtonView extends AppCompatImageButton {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int colorW = 0xff000000;
	private float strokeW = 4f;

	public MyImageButtonView(Context context) {
		super(context);
		init();
	}

	public MyImageButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyImageButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public int getColorW() {
		return colorW;
	}

	public void setColorW(int color) {
		this.colorW = color;
		invalidate();
	}

	public void setStrokeW(float width) {
		this.strokeW = width;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The line is drawn after the button's own content, so it stays on top of the image.
		super.onDraw(canvas);
		// Colour and width are copied into the paint on each draw, so the setters only need to
		// store the values and invalidate.
		paint.setColor(colorW);
		paint.setStrokeWidth(strokeW);
		// The line covers the middle 60% of the width: on a 100-pixel button it runs from 20 to
		// 80. Round caps extend each end by half the stroke width.
		float pad = getWidth() * 0.2f;
		float y = getHeight() / 2f;
		canvas.drawLine(pad, y, getWidth() - pad, y, paint);
	}
}
