package com.obdera.oruxmaps.mapas;

import android.location.Location;

/**
 * The track logger of the multi-user screens: positions can belong to other users (LocationMulti,
 * read from their NMEA sentences), and a single waypoint can be saved on its own.
 */
public class TrackLogger3 extends TrackLogger {

	/** A position together with the user it belongs to. */
	public static class LocationMulti extends Location {
		private String user;

		public LocationMulti(String provider) {
			super(provider);
		}

		/** A copy of l, with its user when l is a LocationMulti. */
		public LocationMulti(Location l) {
			super(l);
			if (l instanceof LocationMulti) user = ((LocationMulti) l).user;
		}

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}
	}

	protected TrackLogger3() {
		super();
	}

	/** Adds the waypoint to the track being logged and stores it at once. */
	public void guardaSolo(PuntoInteresMapa.FakePuntoInteresMapa wpt) {
		anyadeWpt(wpt, true);
	}
}
