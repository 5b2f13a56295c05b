/*
 * Turns WGS84 positions into display strings and parses typed coordinates back into decimal
 * degrees. formatCoordinates converts the input through the supplied CoordinateSystem into
 * latLonScratch and formats latitude and longitude in the configured degree style. It then adds
 * one extra string chosen by coordinateSystem, such as UTM, a grid reference, a location code or a
 * map projection. The static scratch arrays are shared by every caller, and the methods that fill
 * them are static synchronized, so concurrent calls serialize on the class lock. toUtm and
 * convertLatLon reconfigure the shared UtmProjection only when its zone or hemisphere differs from
 * the one requested.
 */
package unnamed;

import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Locale;

public abstract class CoordinateFormatter {

	/**
	 * Scratch area used for converting back and forth between coordinate
	 * systems. Holds latitude/longitude as a pair in that order.
	 */
	public static final double[] latLonScratch = new double[2];
	/**
	 * Keeps the original WGS84 latitude/longitude for the whole of formatCoordinates; the UTM band
	 * and the cases 4, 5, 7 and 8 read it instead of the converted pair.
	 */
	public static final double[] inScratch = new double[2];
	/**
	 * Three slots, because the UTM case stores zone, easting and northing; the other projections
	 * use only the first two.
	 */
	public static final double[] outScratch = new double[3];
	/**
	 * Receives easting and northing from fromLatLon in toUtm before they are copied into ret[1]
	 * and ret[2].
	 */
	public static final double[] utmScratch = new double[2];

	public static synchronized String[] formatCoordinates(final double latWgs, final double lonWgs, int coordinateSystem
			, CoordinateSystem checksProvider
			, CoefficientProvider coefficientProvider) {
		String latStr, lonStr, extraCoord = "";
		inScratch[0] = latWgs;
		inScratch[1] = lonWgs;
		checksProvider.fromWgs84(inScratch, latLonScratch);
		// The config value marginTop is passed as the degree format (0, 1 or 2); full=true with
		// w=false selects the middle precision.
		latStr = formatLatitude(latLonScratch[0], Aplicacion.instance.config.marginTop, true, false);
		lonStr = formatLongitude(latLonScratch[1], Aplicacion.instance.config.marginTop, true, false);
		// A coordinateSystem value outside 0..8 leaves extraCoord as the empty string.
		switch (coordinateSystem) {
			case 0:
				extraCoord = String.format("%s %s", latStr, lonStr);
				break;
			case 1:
				final int lonInt, latInt;
				// Without a coefficient provider, longitude goes to outScratch[0] and latitude to
				// outScratch[1], so the text reads "lon | lat", each truncated toward zero by the
				// int cast.
				if (coefficientProvider != null) {
					coefficientProvider.getTransformedDoubles(latLonScratch[0], latLonScratch[1], outScratch);

				}
				else {
					outScratch[1] = latLonScratch[0];
					outScratch[0] = latLonScratch[1];
				}
				lonInt = (int)outScratch[0];
				latInt = (int)outScratch[1];
				extraCoord =String.format(Aplicacion.systemLocale, "%d | %d", lonInt, latInt);
				break;
			case 2:
				// toUtm fills outScratch with zone, easting and northing, while the latitude band
				// letter comes from the unconverted WGS84 latitude.
				toUtm(latLonScratch[0], latLonScratch[1], outScratch);
				extraCoord =String.format(Aplicacion.systemLocale, "%d%c %d %d", (int) outScratch[0]
						, UtmProjection.latitudeBand(inScratch[0])
						, (int) outScratch[1]
						, (int) outScratch[2]);
				break;
			case 3:{
				LocationCode c = new LocationCode();
				// The constant converts degrees to radians; a nonzero return from encode leaves
				// extraCoord empty.
				if (0L == c.encode(latLonScratch[0] * 0.017453292519943295
						, latLonScratch[1] * 0.017453292519943295, 5))
					extraCoord = c.getCode();
				break;
			}
			case 4:
				extraCoord = GridLocator.format(inScratch[0] , inScratch[1]);
				break;
			case 5:
				// Any exception from the Swiss conversion leaves extraCoord empty instead of
				// failing the whole call.
				try {
					SwissProjection.wgsToChChecked(inScratch[0], inScratch[1], outScratch);
					extraCoord = String.format(Aplicacion.systemLocale, "%d | %d", (int)outScratch[0], (int)outScratch[1]);
				} catch (Exception e) {
					// leave the extra coordinate empty
				}
				break;
			case 6:
				Projection mapCalibrator = MapSource.getProjection();
				// This case overwrites latLonScratch with coordinates in the map's datum; latStr
				// and lonStr were already built, so they are unaffected.
				MapSource.getDatumTransform().fromWgs84(inScratch, latLonScratch);
				mapCalibrator.project(latLonScratch[0], latLonScratch[1], outScratch);
				extraCoord = String.format(Aplicacion.systemLocale, "%d | %d", (int)outScratch[0], (int)outScratch[1]);
				break;
			case 7:
				try {
					extraCoord = GridReference.format(inScratch[0], inScratch[1]);
				} catch (Exception ignored) {

				}
				break;
			case 8:
				extraCoord = ZoomedLocationCode.format(inScratch[0], inScratch[1], Aplicacion.instance.config.locationCodeOption);
				break;
		}
		return new String[]{latStr, lonStr, extraCoord};
	}

	public static synchronized String[] formatLocation(final Location loc, final int coordinateDisplayFormat
			, CoordinateSystem checksProvider
			, CoefficientProvider coefficientProvider) {
		final double latWgs = loc.getLatitude();
		final double lonWgs = loc.getLongitude();
		return formatCoordinates(latWgs,lonWgs,coordinateDisplayFormat,checksProvider,coefficientProvider);
	}

	/**
	 * This method transforms latitude in decimal degrees into a string,
	 * depending on format.
	 * 
	 * @param latitude
	 *            the latitude in decimal degrees
	 * @param coordinateDisplayFormat
	 *            an integer defining the format (0 DDD, 1 DMM, 2 DMS)
	 * @return the formated latitude or null for an unknown format
	 */
	public static synchronized String formatLatitude(final double latitude, final int coordinateDisplayFormat
			, final boolean full, boolean w) {
		// w selects the shortest precision, full the middle one, and neither the longest; a format
		// outside 0..2 falls through the switch and leaves null.
		String formatted = null;
		double degrees = latitude;
		int wholeDegrees;
		double minutes;
		int direction = 'N';
		double finestUnit;
		// The sign is dropped here and carried only by the hemisphere letter.
		if (degrees < 0) {
			degrees = -degrees;
			direction = 'S';
		}
		switch (coordinateDisplayFormat) {
		case 0:
			formatted = String
			.format(Aplicacion.systemLocale, w ? "%07.4f\u00B0%c" : (full?"%09.6f\u00B0%c":"%011.8f\u00B0%c"), degrees, (char) direction);
			break;

		case 1:
			wholeDegrees = (int) degrees;
			finestUnit = (degrees - wholeDegrees) * 60;
			// The minutes are rounded by adding half a unit and truncating. For example, 10.999999
			// degrees gives 59.99994 minutes; with full, (59.99994 + 0.0005) * 1000 truncates to
			// 60000, which is 60.0, so the carry below produces "11°00.000'N".
			if (full)
				finestUnit = ((int) ((finestUnit + 0.0005) * 1000)) / 1000.0;
			else
				finestUnit = ((int) ((finestUnit + 5e-6) * 100000)) / 100000.0;
			if (finestUnit == 60) {
				wholeDegrees++;
				finestUnit = 0;
			}
			formatted = String.format(Aplicacion.systemLocale, w ? "%d\u00B0%05.2f'%c" : (full?"%d\u00B0%06.3f'%c":"%d\u00B0%08.5f'%c"), wholeDegrees, finestUnit, (char) direction);
			break;

		case 2:
			wholeDegrees = (int) degrees;
			minutes = (degrees - wholeDegrees) * 60;
			finestUnit = (minutes - (int) minutes) * 60;
			// The seconds are rounded the same way; with full, 59.96 seconds becomes (60.01 * 10)
			// truncated to 600, which is 60.0, triggering the carry below.
			if (full)
				finestUnit = ((int) ((finestUnit + 0.05) * 10)) / 10.0;
			else
				finestUnit = ((int) ((finestUnit + 0.0005) * 100)) / 100.0;
			// A rounded 60 seconds is carried into minutes, and 60 minutes into degrees, so "59.9"
			// never displays as "60".
			if (finestUnit == 60) {
				finestUnit = 0;
				minutes += 1;
				if (minutes >= 60) {
					wholeDegrees++;
					minutes = 0;
				}
			}
			formatted = String.format(Aplicacion.systemLocale, w ? "%d\u00B0%02d\'%02.0f\"%c" : (full?"%d\u00B0%02d\'%04.1f\"%c":"%d\u00B0%02d\'%06.3f\"%c"), wholeDegrees, (int) minutes, finestUnit, (char) direction);
			break;

		}

		return formatted;
	}

	/**
	 * This method transforms longitude in decimal degrees into a string,
	 * depending on format.
	 * 
	 * @param longitude
	 *            the longitude in decimal degrees
	 * @param coordinateDisplayFormat
	 *            an integer defining the format (0 DDD, 1 DMM, 2 DMS)
	 * @return the formated longitude or null for an unknown format
	 */
	public static synchronized String formatLongitude(final double longitude , final int coordinateDisplayFormat
			, final boolean full, boolean w) {
		String formatted = null;
		double degrees = longitude;
		int wholeDegrees;
		double minutes;
		// The steps match formatLatitude, with E/W letters and decimal widths one character wider
		// so that three-digit degrees keep the same number of decimals.
		int direction = 'E';
		double finestUnit;
		if (degrees < 0) {
			degrees = -degrees;
			direction = 'W';
		}
		switch (coordinateDisplayFormat) {
		case 0:// grados decimal
			formatted = String
			.format(Aplicacion.systemLocale, w ? "%08.4f\u00B0%c" : (full?"%010.6f\u00B0%c":"%012.8f\u00B0%c"), degrees, (char) direction);
			break;

		case 1:// grados minutos decimal
			wholeDegrees = (int) degrees;
			finestUnit = (degrees - wholeDegrees) * 60;
			if (full)
				finestUnit = ((int) ((finestUnit + 0.0005) * 1000)) / 1000.0;
			else
				finestUnit = ((int) ((finestUnit + 5e-6) * 100000)) / 100000.0;
			if (finestUnit == 60) {
				wholeDegrees++;
				finestUnit = 0;
			}
			formatted = String.format(Aplicacion.systemLocale, w ? "%d\u00B0%05.2f'%c" : (full?"%d\u00B0%06.3f'%c":"%d\u00B0%08.5f'%c"), wholeDegrees, finestUnit, (char) direction);
			break;

		case 2:// grados minutos segundos

			wholeDegrees = (int) degrees;
			minutes = (degrees - wholeDegrees) * 60;
			finestUnit = (minutes - (int) minutes) * 60;
			if (full)
				finestUnit = ((int) ((finestUnit + 0.05) * 10)) / 10.0;
			else
				finestUnit = ((int) ((finestUnit + 0.0005) * 100)) / 100.0;
			if (finestUnit == 60) {
				finestUnit = 0;
				minutes += 1;
				if (minutes >= 60) {
					wholeDegrees++;
					minutes = 0;
				}
			}
			formatted = String.format(Aplicacion.systemLocale, w ? "%d\u00B0%02d\'%02.0f\"%c" : (full?"%d\u00B0%02d\'%04.1f\"%c":"%d\u00B0%02d\'%06.3f\"%c"), wholeDegrees, (int) minutes, finestUnit, (char) direction);
			break;

		}

		return formatted;
	}



	/**
	 * The shared projection is switched only when the zone or hemisphere differs, and it stays on
	 * the new zone for later callers; the result goes into a fresh two-element array.
	 */
	public static synchronized double[] convertLatLon(final int utmZone,
													double latDeg, double lonDeg, final boolean isNorth) {
		final double res[] = { 0, 0 };
		final UtmProjection cc = MapSource.getUtmProjection();
		final int czone = cc.getZone();
		final boolean cnorth = cc.isNorth();
		if ((czone != utmZone) || (cnorth != isNorth))
			cc.setZone(isNorth, utmZone);
		cc.convert(latDeg, lonDeg, res);
		return res;
	}

	public static double parseCoordinate(String coordinateString) throws Exception {
		// Degree, minute and second marks become spaces and a comma becomes the decimal point. For
		// example, "12°30'S" becomes "12 30 S", the letter sets negative, and the parts give 12 +
		// 30/60 = -12.5.
		String coordinateStringFixed = coordinateString.toUpperCase().trim().replace('°', ' ').replace('º', ' ')
				.replace('\'', ' ').replace('"', ' ').replace(',', '.');
		int len = coordinateStringFixed.length();
		// An empty or blank input is rejected before any character is examined.
		if (len < 1)
			throw new Exception();
		boolean negative = false;
		if (coordinateStringFixed.startsWith("-")) {
			negative = true;
			coordinateStringFixed = coordinateStringFixed.substring(1, len).trim();
		} else if (coordinateStringFixed.startsWith("+")) {
			coordinateStringFixed = coordinateStringFixed.substring(1, len).trim();
		}
		len = coordinateStringFixed.length();
		char direction = coordinateStringFixed.charAt(len - 1);
		// A leading minus sign and a trailing S or W both just set negative, so "-12 S" still
		// yields a negative value; any other trailing letter is rejected.
		if (Character.isLetter(direction)) {
			if (direction == 'E' || direction == 'N') {
			} else if (direction == 'S' || direction == 'W') {
				negative = true;
			} else
				throw new Exception();
			coordinateStringFixed = coordinateStringFixed.substring(0, coordinateStringFixed.length() - 1).trim();
		}
		String[] cc = coordinateStringFixed.split("[ ]+");
		// At most three space-separated parts are accepted: degrees, minutes and seconds.
		if (cc.length == 0 || cc.length > 3)
			throw new Exception();
		double returnValue = 0, factor = 1;
		for (String item : cc) {
			returnValue += Double.parseDouble(item.trim()) / factor;
			// The divisor grows 1, 60, 3600, so each later part counts as minutes and then
			// seconds.
			factor *= 60;
		}
		if (negative)
			returnValue = -returnValue;
		return returnValue;
	}

	/**
	 * Formats latitude and longitude as NMEA fields (ddmm.mmmmm,N,dddmm.mmmmm,E).
	 */
	public static String formatNmeaPosition(final double lat, final double lon) {
		// laInt holds the whole degrees of lon and loInt those of lat; each value becomes
		// degrees*100 plus the fractional part in minutes. For example, lat -45.5 gives -4500 - 30
		// = -4530, which Math.abs turns into 4530.00000 with S.
		int laInt = (int) lon;
		int loInt = (int) lat;
		double la = Math.abs(loInt * 100 + (lat - loInt) * 60.0f);
		double lo = Math.abs(laInt * 100 + (lon - laInt) * 60.0f);
		// Locale.ENGLISH keeps the decimal point a dot whatever the device locale.
		return String.format(Locale.ENGLISH, "%04.5f,%s,%04.5f,%s", la, lat >= 0 ? "N" : "S", lo, lon >=0 ? "E" : "W");
	}

	public static synchronized void toUtm(final double lat, final double lon, double[] ret) {
		// A configured zone of 0 or less means the zone is derived from the longitude; the
		// hemisphere always follows the sign of lat.
		int utmZone = Aplicacion.instance.config.utmZone;
		if (utmZone <= 0)
			utmZone = GeoUtils.utmZoneForLongitude(lon);
		final UtmProjection cc = MapSource.getUtmProjection();
		final int czone = cc.getZone();
		final boolean cnorth = cc.isNorth();
		if ((czone != utmZone) || (cnorth != (lat >= 0)))
			cc.setZone((lat >= 0), utmZone);
		cc.fromLatLon(lat, lon, utmScratch);
		// ret must have room for three values: the zone first, then easting and northing.
		ret[0] = utmZone;
		ret[1] = utmScratch[0];
		ret[2] = utmScratch[1];
	}
}
