/*
 * Extends a map point of interest with geocache details: an id, a link name, a link, notes and a
 * location date, each stored exactly as passed to the constructor after the base point fields.
 */
package com.obdera.oruxmaps.mapas;

import java.util.Date;

/**
 * Clase para geocache
 *
 */
public class Geocache extends PuntoInteresMapa {
	public String idGeocache;
	public String linkNombreGeocache;
	public String linkGeocache;
	public String notas;
	public Date fechaLocalizacion;
	
	public Geocache(Track track, int x, int y, double lon, double lat, float alt,
			Date time, int tipo, String nombre, String descripcion, String idGeocache,
			String linkNombreGeocache, String linkGeocache, String notas, Date fechaLocalizacion) {
		super(track, x, y, lon, lat, alt, time, tipo, nombre, descripcion);
		this.idGeocache=idGeocache;
		this.linkGeocache=linkGeocache;
		this.linkNombreGeocache=linkNombreGeocache;
		this.notas=notas;
		this.fechaLocalizacion=fechaLocalizacion;
	}
}
