package unnamed;

import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Locale;

/**
 * Ground elevation from the DEM (.HGT tiles of the configured DEM directory). Every lookup returns
 * metres, or -9999 where no tile covers the point.
 */
public class Geodesy {

	public static final float NO_DATA = -9999f;

	private static Geodesy instance;

	private HgtElevationSource source = new HgtElevationSource();

	public static synchronized Geodesy getInstance() {
		if (instance == null) instance = new Geodesy();
		return instance;
	}

	public synchronized float getElevation(double lat, double lon) {
		return source.getElevation(lat, lon);
	}

	public float getAltitude(double lat, double lon) {
		return getElevation(lat, lon);
	}

	public float getHeight(double lat, double lon) {
		return getElevation(lat, lon);
	}

	public float elevationAt(double lat, double lon) {
		return getElevation(lat, lon);
	}

	public float altitudeAt(double lat, double lon) {
		return getElevation(lat, lon);
	}

	/** Drops the open tile, so the next lookup reads the DEM directory again. */
	public synchronized void clearCache() {
		source = new HgtElevationSource();
	}

	/** After new DEM files arrived. */
	public void refresh() {
		clearCache();
	}

	/**
	 * Text appended to a measured line's label: the elevation difference from start to end, in the
	 * user's altitude unit, e.g. " +120 m"; empty when the DEM covers neither end.
	 */
	public String describe(Location start, Location end, double distance) {
		float e1 = getElevation(start.getLatitude(), start.getLongitude());
		float e2 = getElevation(end.getLatitude(), end.getLongitude());
		if (!(e1 > NO_DATA) || !(e2 > NO_DATA)) return "";
		AppConfig config = Aplicacion.instance.config;
		return String.format(Locale.US, " %+.0f %s", (e2 - e1) * config.altitudeFactor, config.altitudeUnit);
	}
}
