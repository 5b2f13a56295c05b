package unnamed;

/**
 * Readers of the marine NMEA 0183 sentences the app shows: depth (DBS, DBT), magnetic heading
 * (HDM) and wind (VWR, MWV). The talker id is not checked and the checksum, after '*', is
 * dropped. Depths and angles that can't be read give 0; wind readings that can't be read give
 * null.
 */
public class NmeaParseUtils {

	private static final float FEET_PER_METRE = 3.2808399f;
	private static final float FATHOMS_PER_METRE = 0.5468066f;

	/** Fields of a sentence, field 0 being the address ("$SDDBS"). */
	private static String[] fields(String sentence) {
		int star = sentence.indexOf('*');
		if (star >= 0) sentence = sentence.substring(0, star);
		return sentence.trim().split(",", -1);
	}

	private static double number(String[] f, int i) {
		if (i >= f.length || f[i].isEmpty()) return Double.NaN;
		try {
			return Double.parseDouble(f[i]);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/** Depth below surface; unit 0 feet, 1 metres, 2 fathoms. */
	public static float parseDbs(String sentence, short unit) {
		return depth(fields(sentence), unit);
	}

	/** Depth below transducer; unit 0 feet, 1 metres, 2 fathoms. */
	public static float parseDbt(String sentence, short unit) {
		return depth(fields(sentence), unit);
	}

	/** Fields: depth in feet, "f", in metres, "M", in fathoms, "F". A missing unit is converted. */
	private static float depth(String[] f, short unit) {
		double feet = number(f, 1), metres = number(f, 3), fathoms = number(f, 5);
		if (Double.isNaN(metres)) {
			if (!Double.isNaN(feet)) metres = feet / FEET_PER_METRE;
			else if (!Double.isNaN(fathoms)) metres = fathoms / FATHOMS_PER_METRE;
			else return 0f;
		}
		switch (unit) {
			case 0:
				return Double.isNaN(feet) ? (float) metres * FEET_PER_METRE : (float) feet;
			case 2:
				return Double.isNaN(fathoms) ? (float) metres * FATHOMS_PER_METRE : (float) fathoms;
			default:
				return (float) metres;
		}
	}

	/** Magnetic heading in degrees. */
	public static float parseHdm(String sentence) {
		double h = number(fields(sentence), 1);
		return Double.isNaN(h) ? 0f : (float) h;
	}

	/**
	 * Apparent wind: angle off the bow, "L" or "R", then speed in knots ("N"), m/s ("M") and km/h
	 * ("K"). A wind from the left gives 360 - angle.
	 */
	public static WindReading parseVwr(String sentence) {
		String[] f = fields(sentence);
		double angle = number(f, 1);
		if (Double.isNaN(angle)) return null;
		double knots = number(f, 3);
		if (Double.isNaN(knots)) {
			double ms = number(f, 5);
			double kmh = number(f, 7);
			if (!Double.isNaN(ms)) knots = ms / 0.51444444444;
			else if (!Double.isNaN(kmh)) knots = kmh / 1.852;
			else return null;
		}
		int a = (int) Math.round(angle) % 360;
		if (f.length > 2 && "L".equalsIgnoreCase(f[2]) && a != 0) a = 360 - a;
		return new ApparentWindReading(a, knots);
	}

	/**
	 * Wind speed and angle: angle, reference "R" (relative, apparent) or "T" (true), speed, unit
	 * ("N" knots, "M" m/s, "K" km/h, "S" statute mph) and status "A" (valid). Speeds are returned in
	 * knots.
	 */
	public static WindReading parseMwv(String sentence) {
		String[] f = fields(sentence);
		if (f.length < 6 || !"A".equalsIgnoreCase(f[5])) return null;
		double angle = number(f, 1);
		double speed = number(f, 3);
		if (Double.isNaN(angle) || Double.isNaN(speed)) return null;
		switch (f[4].toUpperCase()) {
			case "M":
				speed = speed / 0.51444444444;
				break;
			case "K":
				speed = speed / 1.852;
				break;
			case "S":
				speed = speed * 0.868976242;
				break;
			default:
				break;
		}
		int a = (int) Math.round(angle) % 360;
		if ("T".equalsIgnoreCase(f[2])) return new TrueWindReading(a, speed);
		if ("R".equalsIgnoreCase(f[2])) return new ApparentWindReading(a, speed);
		return null;
	}
}
