package unnamed;

/**
 * Reader of AIS messages carried in NMEA sentences (!AIVDM / !AIVDO). Messages split over
 * several sentences are joined in order. The six-bit payload is decoded into the message type,
 * the ship's MMSI, and for position reports (types 1, 2, 3, 18, 19) its position, speed, course
 * and heading, for static data (types 5, 24 part A) its name.
 */
public class NmeaParser {

	/** A decoded AIS message. Unknown values stay at NaN (numbers) or null (texts). */
	public static class NmeaSentence {
		public int type;
		public int mmsi;
		public double latitude = Double.NaN;
		public double longitude = Double.NaN;
		/** Speed over ground in knots. */
		public double speed = Double.NaN;
		/** Course over ground in degrees. */
		public double course = Double.NaN;
		/** True heading in degrees. */
		public double heading = Double.NaN;
		public String name;
		public String channel;
	}

	private final StringBuilder pending = new StringBuilder();
	private int pendingCount;
	private int pendingNext;
	private String pendingId;

	/**
	 * Reads one sentence. Returns the message when the sentence completes one, null while the
	 * parts of a message are being collected. Throws IllegalArgumentException on a malformed
	 * sentence or a wrong checksum.
	 */
	public NmeaSentence parse(String sentence) {
		int star = sentence.indexOf('*');
		if (!sentence.startsWith("!") || star < 0) throw new IllegalArgumentException("not an AIS sentence");
		int sum = 0;
		for (int i = 1; i < star; i++) sum ^= sentence.charAt(i);
		int given = Integer.parseInt(sentence.substring(star + 1, Math.min(star + 3, sentence.length())), 16);
		if (given != sum) throw new IllegalArgumentException("checksum");
		String[] f = sentence.substring(1, star).split(",", -1);
		if (f.length < 7) throw new IllegalArgumentException("fields");
		int count = Integer.parseInt(f[1]);
		int number = Integer.parseInt(f[2]);
		String id = f[3];
		if (number == 1) {
			pending.setLength(0);
			pendingCount = count;
			pendingId = id;
			pendingNext = 1;
		} else if (number != pendingNext || count != pendingCount || !id.equals(pendingId)) {
			// A part out of order: the message is dropped.
			pending.setLength(0);
			pendingNext = 0;
			return null;
		}
		pending.append(f[5]);
		pendingNext++;
		if (number < count) return null;
		String payload = pending.toString();
		pending.setLength(0);
		pendingNext = 0;
		NmeaSentence m = decode(payload);
		m.channel = f[4];
		return m;
	}

	private static NmeaSentence decode(String payload) {
		boolean[] bits = new boolean[payload.length() * 6];
		for (int i = 0; i < payload.length(); i++) {
			int v = payload.charAt(i) - 48;
			if (v > 40) v -= 8;
			if (v < 0 || v > 63) throw new IllegalArgumentException("payload");
			for (int b = 0; b < 6; b++) bits[i * 6 + b] = ((v >> (5 - b)) & 1) != 0;
		}
		NmeaSentence m = new NmeaSentence();
		m.type = (int) unsigned(bits, 0, 6);
		m.mmsi = (int) unsigned(bits, 8, 30);
		switch (m.type) {
			case 1:
			case 2:
			case 3:
				position(m, bits, 50, 61, 89, 116, 128);
				break;
			case 18:
			case 19:
				position(m, bits, 46, 57, 85, 112, 124);
				if (m.type == 19 && bits.length >= 263) m.name = text(bits, 143, 20);
				break;
			case 5:
				if (bits.length >= 232) m.name = text(bits, 112, 20);
				break;
			case 24:
				if (unsigned(bits, 38, 2) == 0 && bits.length >= 160) m.name = text(bits, 40, 20);
				break;
			default:
				break;
		}
		return m;
	}

	/** Speed (10 bits, 0.1 kn), longitude and latitude (1/10000 min), course (0.1°), heading. */
	private static void position(NmeaSentence m, boolean[] bits, int sog, int lon, int lat, int cog, int hdg) {
		if (bits.length < hdg + 9) return;
		long s = unsigned(bits, sog, 10);
		if (s != 1023) m.speed = s / 10.0;
		long x = signed(bits, lon, 28);
		long y = signed(bits, lat, 27);
		if (x != 0x6791AC0) m.longitude = x / 600000.0;
		if (y != 0x3412140) m.latitude = y / 600000.0;
		long c = unsigned(bits, cog, 12);
		if (c != 3600) m.course = c / 10.0;
		long h = unsigned(bits, hdg, 9);
		if (h != 511) m.heading = h;
	}

	private static long unsigned(boolean[] bits, int from, int len) {
		long v = 0;
		for (int i = 0; i < len && from + i < bits.length; i++) v = (v << 1) | (bits[from + i] ? 1 : 0);
		return v;
	}

	private static long signed(boolean[] bits, int from, int len) {
		long v = unsigned(bits, from, len);
		if ((v & (1L << (len - 1))) != 0) v -= (1L << len);
		return v;
	}

	/** Six-bit ASCII text of n characters, '@' padding and trailing spaces removed. */
	private static String text(boolean[] bits, int from, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			int c = (int) unsigned(bits, from + i * 6, 6);
			if (c == 0) break;
			sb.append((char) (c < 32 ? c + 64 : c));
		}
		return sb.toString().trim();
	}
}
