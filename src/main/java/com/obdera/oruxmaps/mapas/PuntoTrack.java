/*
 * Track point holding longitude, latitude, altitude and a time value as plain public fields.
 */
package com.obdera.oruxmaps.mapas;

public class PuntoTrack {

	public double lon;
	public double lat;
	public float alt;
	public long time;
	
	public PuntoTrack(double lon, double lat, float alt, long time){
		this.lon = lon;
		this.lat = lat;
		this.alt = alt;
		this.time = time; 
	}
}
