package com.obdera.oruxmaps.misviews;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obdera.oruxmaps.mapas.PuntoMapa;
import com.obdera.oruxmaps.misviews.interfaces.Pintable;

/**
 * The area chosen on the map by tapping (map creator): the first tapped point is one corner, the
 * last one the opposite corner; the rectangle they span is drawn over the map.
 */
public class MapSelectorView implements Pintable {
	private final Paint fill = new Paint();
	private final Paint borde = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean pintate;
	private float zoom = 1f;
	private PuntoMapa centro, punto;

	public MapSelectorView() {
		fill.setColor(0x30ff0000);
		fill.setStyle(Paint.Style.FILL);
		borde.setColor(0xc0ff0000);
		borde.setStyle(Paint.Style.STROKE);
		borde.setStrokeWidth(2);
	}

	/** The first point becomes the first corner, every later one the opposite corner. */
	public void addPoint(PuntoMapa p) {
		if (centro == null)
			centro = p;
		else
			punto = p;
	}

	public PuntoMapa getCentro() {
		return centro;
	}

	public PuntoMapa getPunto() {
		return punto;
	}

	public void reset() {
		centro = null;
		punto = null;
	}

	@Override
	public void pintate(Canvas canvas, int capa, float x, float y, float angulo) {
		if (!pintate || capa != 1 || centro == null)
			return;
		float cx = centro.x - x, cy = centro.y - y;
		canvas.drawCircle(cx, cy, 5 / zoom, borde);
		if (punto == null)
			return;
		float px = punto.x - x, py = punto.y - y;
		canvas.drawRect(Math.min(cx, px), Math.min(cy, py), Math.max(cx, px), Math.max(cy, py), fill);
		canvas.drawRect(Math.min(cx, px), Math.min(cy, py), Math.max(cx, px), Math.max(cy, py), borde);
	}

	@Override
	public void setNivelZoom(float zoom) {
		this.zoom = zoom;
		borde.setStrokeWidth(2 / zoom);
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
