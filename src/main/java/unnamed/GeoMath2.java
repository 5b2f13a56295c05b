/*
 * Geographic helpers for latitude/longitude in degrees: a bounding box around a point,
 * great-circle distance, and text formatting. The class has no state and is shared through
 * INSTANCE, which BoundingBox.isValid uses for its range checks. formatCoordinates builds on
 * formatDms, and formatDistance picks the unit by magnitude.
 */
package unnamed;

import java.util.Arrays;

/**
 * Geographic coordinate conversions and calculations.
 */
public final class GeoMath2 {

    /**
     * Shared instance; the class holds no fields, so one object serves every caller.
     */
    public static final GeoMath2 INSTANCE = new GeoMath2();

    // ── Bounding box from center + radius ─────────────────────────────────

    public static final class BoundingBox {
        public final double south;
        public final double west;
        public final double north;
        public final double east;

        public BoundingBox(double south, double west, double north, double east) {
            this.south = south;
            this.west = west;
            this.north = north;
            this.east = east;
        }

        public final double getEast() {
            return east;
        }

        public final double getNorth() {
            return north;
        }

        public final double getSouth() {
            return south;
        }

        public final double getWest() {
            return west;
        }

        /**
         * True only when the box has positive extent and both corners are in range, so a box whose
         * west exceeds its east, or that spills past ±180 or ±90, is invalid.
         */
        public final boolean isValid() {
            return (south < north) && (west < east) &&
                    GeoMath2.INSTANCE.isValidCoordinate(south, west) &&
                    GeoMath2.INSTANCE.isValidCoordinate(north, east);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof BoundingBox)) return false;

            BoundingBox that = (BoundingBox) other;
            // Double.compare counts NaN as equal to NaN and tells 0.0 from -0.0, which matches
            // Double.hashCode, so equal boxes hash alike.
            return Double.compare(south, that.south) == 0 &&
                    Double.compare(west, that.west) == 0 &&
                    Double.compare(north, that.north) == 0 &&
                    Double.compare(east, that.east) == 0;
        }

        @Override
        public int hashCode() {
            int result = Double.hashCode(south);
            result = 31 * result + Double.hashCode(west);
            result = 31 * result + Double.hashCode(north);
            result = 31 * result + Double.hashCode(east);
            return result;
        }

        @Override
        public String toString() {
            return "BoundingBox(" +
                    "south=" + south + ", " +
                    "west=" + west + ", " +
                    "north=" + north + ", " +
                    "east=" + east +
                    ')';
        }
    }

    /**
     * Calculate bounding box around a center point with given radius in km.
     */
    public final BoundingBox boundingBox(double centerLat, double centerLon, double radiusKm) {
        // One degree of latitude is taken as 111 km, so a 55.5 km radius gives 0.5°. Longitude
        // degrees shrink with cos(lat): at 60° the divisor is 55.5, so the same radius gives 1.0°.
        // Near the poles cos approaches zero and lonDelta grows without bound; corners are not
        // clamped.
        double latDelta = radiusKm / 111.0;
        double lonDelta = radiusKm / (111.0 * Math.cos(Math.toRadians(centerLat)));

        return new BoundingBox(
                centerLat - latDelta,
                centerLon - lonDelta,
                centerLat + latDelta,
                centerLon + lonDelta
        );
    }

    // ── Distance calculation ──────────────────────────────────────────────

    /**
     * Calculate distance between two points using Haversine formula (km).
     */
    public final double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double R = 6371.0; // Earth radius in km

        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);

        // a is the haversine of the central angle and c is that angle in radians. For (0,0) to
        // (0,1), dLon is 0.01745 rad and the result is about 111.2 km.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return R * c;
    }

    // ── Degree formatting ─────────────────────────────────────────────────

    /**
     * Convert decimal degrees to degrees-minutes-seconds format.
     */
    public final String formatDms(double decimal) {
        // Casts truncate toward zero, so a negative input would give negative minutes too; the
        // callers here pass absolute values. For example, 12.5125 gives 12°, 30.75 minutes, then
        // 30' and 45.0".
        int degrees = (int) decimal;
        double minutesDecimal = (decimal - degrees) * 60;
        int minutes = (int) minutesDecimal;
        double seconds = (minutesDecimal - minutes) * 60;

        double sec = seconds;
        return degrees + "°" + minutes + "'" + String.format("%.1f", Arrays.copyOf(new Object[]{sec}, 1)) + "\"";
    }

    /**
     * Format coordinates as "lat°N/S, lon°E/W".
     */
    public final String formatLatLon(double lat, double lon, int decimals) {
        String latDir = lat >= 0 ? "N" : "S";
        String lonDir = lon >= 0 ? "E" : "W";

        // decimals 2 gives the pattern %.2f, so lat -33.8688 prints as 33.87°S. A negative count
        // gives a pattern that String.format rejects with an exception.
        String formatString = "%." + decimals + "f";

        String latStr = String.format(formatString, Arrays.copyOf(new Object[]{Double.valueOf(Math.abs(lat))}, 1));
        String lonStr = String.format(formatString, Arrays.copyOf(new Object[]{Double.valueOf(Math.abs(lon))}, 1));

        return latStr + "°" + latDir + ", " + lonStr + "°" + lonDir;
    }

    /**
     * Format coordinates in DMS format.
     */
    public final String formatCoordinates(double lat, double lon) {
        String latDir = lat >= 0 ? "N" : "S";
        String lonDir = lon >= 0 ? "E" : "W";

        String dmsLat = formatDms(Math.abs(lat));
        String dmsLon = formatDms(Math.abs(lon));

        return dmsLat + latDir + ", " + dmsLon + lonDir;
    }

    /*
      Format distance for display.
     */
    public final String formatDistance(double distanceKm) {
        // Below 1 m the text is fixed. Up to 1 km, the value is converted to meters for
        // DProcess.round. Up to 10 km, one decimal is shown: 3.14 prints as 3.1 km. Larger values
        // go to DProcess.round in km.
        if (distanceKm < 0.001) return "< 1 m";
        if (distanceKm < 1.0) {
            long meters = DProcess.round(distanceKm * 1000);
            return meters + " m";
        }
        if (distanceKm < 10.0) {
            return String.format("%.1f km", Arrays.copyOf(new Object[]{Double.valueOf(distanceKm)}, 1));
        }
        return DProcess.round(distanceKm) + " km";
    }

    // ── Validation ────────────────────────────────────────────────────────

    public final boolean isValidCoordinate(double lat, double lon) {
        // The bounds are inclusive, so the poles and ±180 pass. NaN fails every comparison and is
        // rejected.
        return lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180;
    }
}
