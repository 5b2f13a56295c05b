package com.obdera.oruxmaps.geoloc;

import unnamed.SwissProjection;

/**
 * Swiss grid (CH1903 / LV03) for the older map code.
 */
public class TranslatorSwissMercator {

	/** WGS84 to {easting, northing} LV03 (into dst, which is returned; a new array if null). */
	public static double[] WGS84toLV03(double lat, double lon, double[] dst) {
		if (dst == null || dst.length < 2) {
			dst = new double[2];
		}
		return SwissProjection.wgsToCh(lat, lon, dst);
	}
}
