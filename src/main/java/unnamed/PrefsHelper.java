package unnamed;

import android.content.SharedPreferences;

/**
 * Typed reads of preferences that the settings screens store as text (edit-text and list
 * preferences keep Strings). Numbers typed in user units are also kept in base units under
 * key + "_v" by DoubleEditTextPreferenceX; the double readers prefer that value.
 */
public final class PrefsHelper {

	/** User units to base units. */
	public interface ToBaseConverter {
		double convert(double value);
	}

	/** Base units to user units. */
	public interface ToUserConverter {
		double convert(double value);
	}

	private PrefsHelper() {
	}

	/** The stored text of key, or null when absent; a number stored as a number is turned into text. */
	private static String text(SharedPreferences prefs, String key) {
		Object value = prefs.getAll().get(key);
		return value == null ? null : value.toString().trim();
	}

	public static int getInt(SharedPreferences prefs, String key, int def) {
		String s = text(prefs, key);
		if (s == null || s.isEmpty()) return def;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				return def;
			}
		}
	}

	public static int readInt(SharedPreferences prefs, String key, int def) {
		return getInt(prefs, key, def);
	}

	public static long getLong(SharedPreferences prefs, String key, long def) {
		String s = text(prefs, key);
		if (s == null || s.isEmpty()) return def;
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			try {
				return (long) Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				return def;
			}
		}
	}

	public static float getFloat(SharedPreferences prefs, String key, float def) {
		return (float) getDouble(prefs, key, def);
	}

	public static double getDouble(SharedPreferences prefs, String key, double def) {
		String s = text(prefs, key);
		if (s == null || s.isEmpty()) return def;
		try {
			return Double.parseDouble(s.replace(',', '.'));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * A value in base units: key + "_v" when stored, else the user-unit text of key divided by
	 * factor, else def (already in base units). With min != max, a value outside [min, max]
	 * gives def.
	 */
	public static double getDoubleInRange(SharedPreferences prefs, String key, double def, double factor,
										  double min, double max) {
		return getConvertedDouble(prefs, key, def, v -> factor == 0 ? v : v / factor, min, max, "_v");
	}

	public static double getDouble(SharedPreferences prefs, String key, double def, double factor,
								   double min, double max) {
		return getDoubleInRange(prefs, key, def, factor, min, max);
	}

	public static double readDouble(SharedPreferences prefs, String key, double def, double factor,
									double min, double max) {
		return getDoubleInRange(prefs, key, def, factor, min, max);
	}

	public static double read(SharedPreferences prefs, String key, double def, double factor,
							  double min, double max) {
		return getDoubleInRange(prefs, key, def, factor, min, max);
	}

	/**
	 * A value in base units: key + suffix when stored, else the user-unit text of key passed
	 * through toBase, else def. With min != max, a value outside [min, max] gives def.
	 */
	public static double getConvertedDouble(SharedPreferences prefs, String key, double def,
											ToBaseConverter toBase, double min, double max, String suffix) {
		double value = getDouble(prefs, key + suffix, Double.NaN);
		if (Double.isNaN(value)) {
			double user = getDouble(prefs, key, Double.NaN);
			value = Double.isNaN(user) ? def : toBase.convert(user);
		}
		if (min != max && !(value >= min && value <= max)) {
			return def;
		}
		return value;
	}

	public static double getDoubleConverted(SharedPreferences prefs, String key, double def,
											ToBaseConverter toBase, double min, double max, String suffix) {
		return getConvertedDouble(prefs, key, def, toBase, min, max, suffix);
	}
}
