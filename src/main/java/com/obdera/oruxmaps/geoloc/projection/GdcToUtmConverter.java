package com.obdera.oruxmaps.geoloc.projection;

/**
 * Geodetic to UTM helpers.
 */
public class GdcToUtmConverter {

	/** UTM zone (1..60) of a longitude. */
	public static int recalculaZona(double lon) {
		int zone = (int) Math.floor((lon + 180d) / 6d) + 1;
		return Math.max(1, Math.min(60, zone));
	}
}
