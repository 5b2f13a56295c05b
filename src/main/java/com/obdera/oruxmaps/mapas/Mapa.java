package com.obdera.oruxmaps.mapas;

import com.obdera.oruxmaps.geoloc.Translator;

/**
 * One layer (zoom level) of a map: its calibration (four corner points TL, BR, TR, BL), size in
 * pixels, image tiles and bounds (limites: minLat, maxLat, minLon, maxLon).
 */
public class Mapa {

	public int nivelCapa;
	public int altoImagen;
	public int anchoImagen;
	public int altoPuntosCalibracion;
	public int anchoPuntosCalibracion;
	public int numeroImagenesX;
	public int numeroImagenesY;
	public final PuntoMapa[] puntos = new PuntoMapa[4];
	public final double[] limites = new double[4];
	/** The bounds were given (not computed from the corners). */
	public boolean trueLimits;
	public Translator traductor;

	public Mapa() {
	}

	private void computeLimits() {
		if (trueLimits || puntos[0] == null) {
			return;
		}
		double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
		for (PuntoMapa p : puntos) {
			if (p == null) continue;
			minLat = Math.min(minLat, p.lat);
			maxLat = Math.max(maxLat, p.lat);
			minLon = Math.min(minLon, p.lon);
			maxLon = Math.max(maxLon, p.lon);
		}
		limites[0] = minLat;
		limites[1] = maxLat;
		limites[2] = minLon;
		limites[3] = maxLon;
	}

	/** Whether the point lies inside the layer's bounds. */
	public boolean dentroMapa(double lat, double lon) {
		computeLimits();
		return lat >= limites[0] && lat <= limites[1] && lon >= limites[2] && lon <= limites[3];
	}

	/** {lat, lon} of the layer's centre. */
	public double[] centroMapa() {
		computeLimits();
		return new double[]{(limites[0] + limites[1]) / 2, (limites[2] + limites[3]) / 2};
	}

	/** Degrees of longitude per pixel (smaller is more detailed). */
	public double getEscala() {
		computeLimits();
		return anchoPuntosCalibracion > 0 ? (limites[3] - limites[2]) / anchoPuntosCalibracion : Double.MAX_VALUE;
	}

	/** Metres per pixel of the layer at the point (from its longitude scale). */
	public double getEscalaTrue(double lat, double lon) {
		return getEscala() * 111319.49079327357d * Math.cos(Math.toRadians(lat));
	}
}
