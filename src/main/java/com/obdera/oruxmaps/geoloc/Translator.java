package com.obdera.oruxmaps.geoloc;

import com.obdera.oruxmaps.mapas.Mapa;
import com.obdera.oruxmaps.mapas.PuntoMapa;

import unnamed.Projection;

/**
 * Latitude/longitude to pixels of one map layer: the point is projected, then placed by the
 * layer's top-left and bottom-right calibration corners (projected the same way).
 */
public class Translator {

	private final Projection projection;
	private final double x0, y0, sx, sy;
	private final double[] tmp = new double[2];

	public Translator(Mapa mapa, Projection projection) {
		this.projection = projection;
		PuntoMapa tl = mapa.puntos[0];
		PuntoMapa br = mapa.puntos[1];
		double[] a = projection.project(tl.lat, tl.lon, new double[2]);
		double[] b = projection.project(br.lat, br.lon, new double[2]);
		x0 = a[0];
		y0 = a[1];
		sx = (br.x - tl.x) / (b[0] - a[0]);
		sy = (br.y - tl.y) / (b[1] - a[1]);
	}

	public synchronized int[] LatLonToXY(double lat, double lon, int[] xy) {
		projection.project(lat, lon, tmp);
		xy[0] = (int) Math.round((tmp[0] - x0) * sx);
		xy[1] = (int) Math.round((tmp[1] - y0) * sy);
		return xy;
	}

	/** Pixel to {lat, lon}. */
	public synchronized double[] XYToLatLon(int x, int y, double[] latLon) {
		return projection.unproject(x / sx + x0, y / sy + y0, latLon);
	}
}
