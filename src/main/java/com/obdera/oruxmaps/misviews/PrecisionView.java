package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.obdera.oruxmaps.misviews.interfaces.Pintable;

/**
 * The GPS accuracy circle drawn over the map around the GPS position, with an optional dot at
 * its centre (when the cursor is not on the position).
 */
public class PrecisionView implements Pintable {
	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint centro = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float dips;
	private boolean pintate, pintaCentro;
	private float zoom = 1f;
	private float radio;
	private int x, y;

	public PrecisionView(Context context) {
		dips = context.getResources().getDisplayMetrics().density;
		fill.setColor(0x300000ff);
		fill.setStyle(Paint.Style.FILL);
		ring.setColor(0x900000ff);
		ring.setStyle(Paint.Style.STROKE);
		ring.setStrokeWidth(dips);
		centro.setColor(0xc00000ff);
		centro.setStyle(Paint.Style.FILL);
	}

	/**
	 * @param radio radius in map pixels
	 * @param x map x of the position
	 * @param y map y of the position
	 */
	public void setPrecision(float radio, int x, int y) {
		this.radio = radio;
		this.x = x;
		this.y = y;
	}

	public void setPintaCentro(boolean pintaCentro) {
		this.pintaCentro = pintaCentro;
	}

	@Override
	public void pintate(Canvas canvas, int capa, float ejex, float ejey, float angulo) {
		if (!pintate || capa != 0)
			return;
		float cx = x - ejex, cy = y - ejey;
		if (radio > 0) {
			canvas.drawCircle(cx, cy, radio, fill);
			canvas.drawCircle(cx, cy, radio, ring);
		}
		if (pintaCentro)
			canvas.drawCircle(cx, cy, 4 * dips / zoom, centro);
	}

	@Override
	public void setNivelZoom(float zoom) {
		this.zoom = zoom;
		ring.setStrokeWidth(dips / zoom);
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
