package com.obdera.oruxmaps.geoloc;

import unnamed.Ellipsoid;

/**
 * A datum of the older map code: "datum" is its name. Converts {lat, lon} arrays between WGS84 and
 * the datum (the shift of unnamed.Datum).
 */
public class Datum extends unnamed.Datum {

	public final String datum;

	public Datum(String name, String region, Ellipsoid ellipsoid, double dx, double dy, double dz) {
		super(name, region, ellipsoid, dx, dy, dz);
		this.datum = name;
	}

	public Datum(unnamed.Datum d) {
		this(d.name, d.region, d.ellipsoid, d.dx, d.dy, d.dz);
	}

	/** in = WGS84 {lat, lon}; out = the position in this datum. */
	public double[] fromWGS84(double[] in, double[] out) {
		return toDatumFrame(in[0], in[1], out);
	}

	/** in = {lat, lon} in this datum; out = WGS84. */
	public double[] toWGS84(double[] in, double[] out) {
		return fromDatumFrame(in[0], in[1], out);
	}
}
