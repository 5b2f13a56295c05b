package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.List;
import java.util.Locale;

/**
 * Area enclosed by segments (taken as closed polygons on the sphere), as text in the square of
 * the user's distance unit, e.g. "1.234 km²".
 */
public class AreaFormat {

	/** Enclosed area of the segment's points in square metres (0 under three points). */
	public static double area(PolylineShape segment) {
		List points = segment.getPoints();
		int n = points.size();
		if (n < 3) return 0;
		double sum = 0;
		for (int i = 0; i < n; i++) {
			TrackPoint p1 = (TrackPoint) points.get(i);
			TrackPoint p2 = (TrackPoint) points.get((i + 1) % n);
			sum += Math.toRadians(p2.lon - p1.lon)
					* (2 + Math.sin(Math.toRadians(p1.lat)) + Math.sin(Math.toRadians(p2.lat)));
		}
		return Math.abs(sum * GeoUtils.EARTH_RADIUS * GeoUtils.EARTH_RADIUS / 2.0);
	}

	public static String format(double squareMeters) {
		AppConfig c = Aplicacion.instance.config;
		double factor = c.distanceFactor != 0 ? c.distanceFactor : 0.001;
		String unit = c.distanceUnit != null ? c.distanceUnit.trim() : "km";
		Locale locale = Aplicacion.systemLocale != null ? Aplicacion.systemLocale : Locale.getDefault();
		return String.format(locale, "%.3f %s²", squareMeters * factor * factor, unit);
	}

	public static String formatArea(PolylineShape segment) {
		return format(area(segment));
	}

	public static String formatSegmentArea(PolylineShape segment) {
		return formatArea(segment);
	}

	/** Sum over the track's segments; with onlyFilled only the filled ones count. */
	public static String formatTrackArea(Track track, boolean onlyFilled) {
		double total = 0;
		for (PolylineShape s : track.getSegments()) {
			if (!onlyFilled || s.filled) total += area(s);
		}
		return format(total);
	}
}
