package com.obdera.oruxmaps.misviews;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obdera.oruxmaps.misviews.interfaces.Pintable;

/**
 * A straight line drawn over the map, in map pixels, from a first position to a last one (for
 * example from the cursor to the next waypoint, or to the last tracked position).
 */
public class LineToPositionView implements Pintable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean pintate;
	private float zoom = 1f;
	private int x0, y0, x1, y1;

	public LineToPositionView(int color) {
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
	}

	public void setFirstPosition(int x, int y) {
		x0 = x;
		y0 = y;
	}

	public void setLastPosition(int x, int y) {
		x1 = x;
		y1 = y;
	}

	@Override
	public void pintate(Canvas canvas, int capa, float x, float y, float angulo) {
		// drawn with the lines (layer 1), in map pixels relative to the view's origin
		if (!pintate || capa != 1)
			return;
		canvas.drawLine(x0 - x, y0 - y, x1 - x, y1 - y, paint);
	}

	@Override
	public void setNivelZoom(float zoom) {
		this.zoom = zoom;
		// same width on screen whatever the zoom
		paint.setStrokeWidth(3 / zoom);
	}

	@Override
	public boolean isPintate() {
		return pintate;
	}

	@Override
	public void setPintate(boolean pintate) {
		this.pintate = pintate;
	}

	@Override
	public void actualizaPosicionamiento() {
	}
}
