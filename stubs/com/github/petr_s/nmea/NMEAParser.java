// Stand-in for the petr-s NMEA library (com.github.petr_s.nmea): NMEAParser, the NMEA 0183 parser:
// NMEAParser(handler), q(boolean) requires checksums (the app's shortened name), parse(String)
// reads one sentence. It reads GGA (fix, altitude, geoid separation) and RMC (position,
// speed, course, time) and reports a location to the handler for each GGA; other sentences go
// to onUnrecognized.
package com.github.petr_s.nmea;

import java.util.Calendar;
import java.util.TimeZone;

public class NMEAParser {

	/** A GGA record: fix data. b is the fix quality. */
	public static class c_2 {
		public String time;
		public double latitude;
		public double longitude;
		/** Fix quality: 0 none, 1 GPS, 2 DGPS... */
		public int b;
		public int satellites;
		public float hdop = -1f;
		public double altitude;
		public double geoidSeparation;
	}

	private final NMEAHandler handler;
	private boolean checksumRequired;
	private float speed = -1f;
	private float bearing = -1f;
	private long time;

	public NMEAParser(NMEAHandler handler) {
		this.handler = handler;
	}

	/** Whether sentences without a valid checksum are rejected. */
	public void q(boolean required) {
		checksumRequired = required;
	}

	/** Reads one sentence. */
	public void parse(String sentence) {
		if (sentence == null) return;
		sentence = sentence.trim();
		if (!sentence.startsWith("$")) {
			handler.onUnrecognized(sentence);
			return;
		}
		int star = sentence.indexOf('*');
		if (star >= 0) {
			int sum = 0;
			for (int i = 1; i < star; i++) sum ^= sentence.charAt(i);
			int given;
			try {
				given = Integer.parseInt(sentence.substring(star + 1, Math.min(star + 3, sentence.length())), 16);
			} catch (NumberFormatException e) {
				given = -1;
			}
			if (given != sum) {
				handler.onBadChecksum(given, sum);
				return;
			}
			sentence = sentence.substring(0, star);
		} else if (checksumRequired) {
			handler.onBadChecksum(-1, 0);
			return;
		}
		String[] f = sentence.split(",", -1);
		String type = f[0].length() >= 6 ? f[0].substring(3, 6) : "";
		try {
			if ("GGA".equals(type) && f.length >= 12) {
				gga(f);
			} else if ("RMC".equals(type) && f.length >= 10) {
				rmc(f);
			} else {
				handler.onUnrecognized(sentence);
			}
		} catch (NumberFormatException e) {
			handler.onUnrecognized(sentence);
		}
	}

	private void gga(String[] f) {
		c_2 g = new c_2();
		g.time = f[1];
		g.latitude = coordinate(f[2], f[3]);
		g.longitude = coordinate(f[4], f[5]);
		g.b = f[6].isEmpty() ? 0 : Integer.parseInt(f[6]);
		g.satellites = f[7].isEmpty() ? 0 : Integer.parseInt(f[7]);
		if (!f[8].isEmpty()) g.hdop = Float.parseFloat(f[8]);
		g.altitude = f[9].isEmpty() ? 0 : Double.parseDouble(f[9]);
		g.geoidSeparation = f[11].isEmpty() ? 0 : Double.parseDouble(f[11]);
		handler.onGga(g);
		MyLocation loc = new MyLocation(g.b, g.altitude + g.geoidSeparation);
		loc.setLatitude(g.latitude);
		loc.setLongitude(g.longitude);
		loc.setAltitude(g.altitude);
		if (g.hdop >= 0) loc.setAccuracy(g.hdop * 5f);
		if (speed >= 0) loc.setSpeed(speed);
		if (bearing >= 0) loc.setBearing(bearing);
		loc.setTime(time != 0 ? time : System.currentTimeMillis());
		handler.onLocation(loc);
	}

	private void rmc(String[] f) {
		speed = f[7].isEmpty() ? -1f : Float.parseFloat(f[7]) * 0.514444f;
		bearing = f[8].isEmpty() ? -1f : Float.parseFloat(f[8]);
		if (f[1].length() >= 6 && f[9].length() == 6) {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.clear();
			cal.set(2000 + Integer.parseInt(f[9].substring(4, 6)), Integer.parseInt(f[9].substring(2, 4)) - 1,
					Integer.parseInt(f[9].substring(0, 2)), Integer.parseInt(f[1].substring(0, 2)),
					Integer.parseInt(f[1].substring(2, 4)), Integer.parseInt(f[1].substring(4, 6)));
			time = cal.getTimeInMillis();
		}
	}

	/** ddmm.mmmm with hemisphere N/S/E/W to degrees. */
	private static double coordinate(String value, String hemisphere) {
		if (value.isEmpty()) return 0;
		int dot = value.indexOf('.');
		int degLen = (dot < 0 ? value.length() : dot) - 2;
		double deg = Double.parseDouble(value.substring(0, degLen));
		double min = Double.parseDouble(value.substring(degLen));
		double v = deg + min / 60.0;
		return "S".equals(hemisphere) || "W".equals(hemisphere) ? -v : v;
	}
}
