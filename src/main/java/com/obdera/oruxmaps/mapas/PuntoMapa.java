package com.obdera.oruxmaps.mapas;

/**
 * A calibration point of a map layer: pixel (x, y) and its latitude/longitude.
 */
public class PuntoMapa {

	public int x;
	public int y;
	public double lon;
	public double lat;
	public double alt;

	public PuntoMapa() {
	}

	public PuntoMapa(int x, int y, double lon, double lat, double alt) {
		this.x = x;
		this.y = y;
		this.lon = lon;
		this.lat = lat;
		this.alt = alt;
	}
}
