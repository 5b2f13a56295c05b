package com.obdera.oruxmaps.utilidades;

import unnamed.GeoidModel;

/** The geoid model under the older logger's name: the geoid height above the ellipsoid. */
public class Geoid extends GeoidModel {

	/** The geoid correction at latitude, longitude in metres, as GeoidModel.getHeight gives it; the logger adds it to NMEA altitudes. */
	public double getGeoidDiff(double latitude, double longitude) {
		return getHeight(latitude, longitude);
	}
}
