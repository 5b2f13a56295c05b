package com.obdera.oruxmaps.geoloc;

import unnamed.DatumRegistry;

/**
 * The datum list of the older map code, built from DatumRegistry.
 */
public class DatumFactory {

	public static final Datum defaultDatum = new Datum(DatumRegistry.defaultDatum);

	private static Datum[] datums;

	public static synchronized Datum[] dameDatums() {
		if (datums == null) {
			unnamed.Datum[] all = DatumRegistry.getDatums();
			datums = new Datum[all.length];
			for (int i = 0; i < all.length; i++) {
				datums[i] = new Datum(all[i]);
			}
		}
		return datums;
	}

	/**
	 * Index in dameDatums() of the datum with that name (also an OziExplorer name, through
	 * Ozi2Orux.txt); -1 when unknown. "WGS 84" is always found.
	 */
	public static int determinaDatum(String name) {
		Datum[] list = dameDatums();
		for (int i = 0; i < list.length; i++) {
			if (list[i].datum.equals(name)) {
				return i;
			}
		}
		unnamed.Datum d = DatumRegistry.findDatumByName(name, 1);
		if (d != null) {
			for (int i = 0; i < list.length; i++) {
				if (list[i].datum.equals(d.name) && list[i].region.equals(d.region)) {
					return i;
				}
			}
		}
		if ("WGS 84".equals(name) || "WGS84".equals(name)) {
			for (int i = 0; i < list.length; i++) {
				if (list[i].datum.equals(defaultDatum.datum)) {
					return i;
				}
			}
		}
		return -1;
	}
}
