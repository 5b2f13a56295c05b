package com.obdera.oruxmaps.mapas;

import java.util.ArrayList;

/**
 * A map read from an OziExplorer-style calibration (image size, datum, projection and the user's
 * calibration points); puntosCalibracionFinales are the four corners after calibration
 * (TL, BR, TR, BL).
 */
public class MapaOruxMaps {

	public int altoImagen;
	public int anchoImagen;
	/** Index of the datum (DatumFactory), -1 when unknown. */
	public int datum;
	/** Index of the projection (ProjectionAdmin.PROJECTIONS_NAME). */
	public int proyeccion;
	public String proyeccionData;
	public int nivelZoom;
	public final ArrayList<PuntoCalibracionMapa> puntosCalUser = new ArrayList<>();
	public final PuntoCalibracionMapa[] puntosCalibracionFinales = new PuntoCalibracionMapa[4];

	public MapaOruxMaps() {
	}
}
