package com.obdera.oruxmaps.utilidades;

import unnamed.GeoidModel;

/** The geoid model under the older logger's name: the geoid height above the ellipsoid. */
public class Geoid extends GeoidModel {

	/** Metres the geoid lies above the ellipsoid at latitude, longitude (what GPS altitudes are corrected by). */
	public double getGeoidDiff(double latitude, double longitude) {
		return getHeight(latitude, longitude);
	}
}
