package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Texts of distances, altitudes, durations and paces in the user's units (AppConfig: distance
 * factor and unit, altitude factor and unit, which short distances use too).
 */
public class DistanceFormatter {

	private static Locale locale() {
		return Aplicacion.systemLocale != null ? Aplicacion.systemLocale : Locale.getDefault();
	}

	/**
	 * Metres in the distance unit with two decimals, e.g. "1.25 km"; below one unit, in the altitude
	 * unit without decimals, e.g. "250 m".
	 */
	public static String formatDistance(double meters) {
		AppConfig c = Aplicacion.instance.config;
		double factor = c.distanceFactor != 0 ? c.distanceFactor : 0.001;
		String unit = c.distanceUnit != null ? c.distanceUnit : "km";
		double value = meters * factor;
		if (Math.abs(value) < 1 && c.altitudeUnit != null) {
			double small = meters * (c.altitudeFactor != 0 ? c.altitudeFactor : 1);
			return String.format(locale(), "%.0f %s", small, c.altitudeUnit.trim());
		}
		return String.format(locale(), "%.2f %s", value, unit.trim());
	}

	public static String format(double meters) {
		return formatDistance(meters);
	}

	/** Seconds as a duration, like {@link #formatTime}. */
	public static String format(long seconds) {
		return formatTime(seconds);
	}

	/** Metres of altitude in the altitude unit, e.g. "1250 m". */
	public static String formatAltitude(double meters) {
		AppConfig c = Aplicacion.instance.config;
		double factor = c.altitudeFactor != 0 ? c.altitudeFactor : 1;
		String unit = c.altitudeUnit != null ? c.altitudeUnit.trim() : "m";
		return String.format(locale(), "%.0f %s", meters * factor, unit);
	}

	public static String formatAscent(double meters) {
		return formatAltitude(meters);
	}

	/** Milliseconds as "h:mm:ss". */
	public static String formatDuration(long millis) {
		return formatTime(millis / 1000L);
	}

	/** Seconds as "h:mm:ss"; negative values count as 0. */
	public static String formatTime(long seconds) {
		long s = Math.max(0L, seconds);
		return String.format(locale(), "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
	}

	/** Minutes per unit as "m:ss". */
	public static String formatPace(double minutes) {
		if (Double.isNaN(minutes) || Double.isInfinite(minutes) || minutes < 0) return "--:--";
		long total = Math.round(minutes * 60);
		return String.format(locale(), "%d:%02d", total / 60, total % 60);
	}

	public static String formatDate(Date date) {
		return date != null ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale()).format(date) : "";
	}
}
