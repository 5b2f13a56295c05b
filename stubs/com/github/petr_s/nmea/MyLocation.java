// Stand-in for the petr-s NMEA library (com.github.petr_s.nmea): MyLocation, a location read from
// NMEA. The altitude is above mean sea level (GGA); a() is the GGA fix quality, c() the height
// above the WGS84 ellipsoid (altitude plus geoid separation), e() whether there is a fix.
package com.github.petr_s.nmea;

import android.location.Location;

public class MyLocation extends Location {
	private final int quality;
	private final double ellipsoidHeight;

	public MyLocation(int quality, double ellipsoidHeight) {
		super("nmea");
		this.quality = quality;
		this.ellipsoidHeight = ellipsoidHeight;
	}

	/** Fix quality: 0 none, 1 GPS, 2 DGPS, 4 RTK fixed, 5 RTK float, 6 estimated... */
	public int a() {
		return quality;
	}

	/** Height above the WGS84 ellipsoid in metres. */
	public double c() {
		return ellipsoidHeight;
	}

	/** True when the receiver has a fix. */
	public boolean e() {
		return quality > 0;
	}
}
