package com.obdera.oruxmaps.mapas;

/**
 * A calibration point of a .map/.rmap calibration: pixel (x, y) with either latitude/longitude
 * (xLon, yLat) or grid values (UTM zone "grid", band "letra", easting xEast, northing yNorth).
 */
public class PuntoCalibracionMapa {

	public int x;
	public int y;
	public double xLon = Double.NaN;
	public double yLat = Double.NaN;
	public double xEast = Double.NaN;
	public double yNorth = Double.NaN;
	public String grid;
	public String letra;
	public boolean northing;

	public PuntoCalibracionMapa() {
	}
}
