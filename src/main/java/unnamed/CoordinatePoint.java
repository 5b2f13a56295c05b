/*
 * Serializable position holding latitude, longitude, two suffix characters, a format code and a
 * creation time. The constructor rounds both coordinates to five decimal places. toString formats
 * each coordinate with formatCoordinate and appends its symbol.
 */
package unnamed;

import java.io.Serializable;
import java.util.Date;

public class CoordinatePoint implements Serializable {
    public Double latitude = 0.0;
    public Double longitude = 0.0;
    public char latSymbol;
    public char lonSymbol;
    public Integer format;
    public Date timestamp;
    /**
     * Stays -1 until some code assigns an index.
     */
    public Integer index = -1;

    public CoordinatePoint(double lat, double lon, int fmt, char latS, char lonS) {
        // Rounds to steps of 0.00001 degree: 12.3456789 becomes 1234568 * 0.00001, about 12.34568.
        latitude = Math.round(lat * 100000) * 0.00001;
        longitude = Math.round(lon * 100000) * 0.00001;
        format = fmt;
        latSymbol = latS;
        lonSymbol = lonS;
        timestamp = new Date();
    }

    public int getIndex() {
        return index;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public char getLonSymbol() {
        return lonSymbol;
    }

    public char getLatSymbol() {
        return latSymbol;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String toString() {
        String sLat = formatCoordinate(latitude, true, format) + latSymbol;
        String sLon = formatCoordinate(longitude, false, format) + lonSymbol;
        return sLat + sLon;
    }

    public static String formatCoordinate(double coordinate, boolean latitude, int format) {
        // Works in hundredths of a minute, so one degree is 6000 units. For example, -12.5 gives
        // -75000, which becomes 75000 with isNegative set: 12 degrees, 30 minutes, remainder 0.
        int sixThousand = (int) Math.round(coordinate * 6000);
        boolean isNegative = sixThousand < 0;
        if (isNegative) {
            sixThousand = -sixThousand;
        }
        int degrees = sixThousand / 6000;
        // (units / 100) % 60 gives whole minutes, and units % 100 gives hundredths of a minute.
        int minutes = (sixThousand / 100) % 60;
        int remainder = sixThousand % 100;
        String decimalPart;
        // Every branch yields five characters for minutes under 60. Codes 4, 3, 2 and 1 replace
        // more and more trailing digits with spaces, and any unknown code formats like 0.
        switch (format) {
            case 0:
                decimalPart = String.format("%02d.%02d", minutes, remainder);
                break;
            case 4:
                decimalPart = String.format("%02d.%d ", minutes, remainder / 10);
                break;
            case 3:
                decimalPart = String.format("%02d.  ", minutes);
                break;
            case 2:
                decimalPart = String.format("%d .  ", minutes / 10);
                break;
            case 1:
                decimalPart = "  .  ";
                break;
            default:
                decimalPart = String.format("%02d.%02d", minutes, remainder);
                break;
        }
        String direction;
        String degStr;
        // Latitude uses two-digit degrees with N or S, longitude three digits with E or W;
        // latitude 12.5 in format 0 gives "1230.00N". The sign comes from the rounded unit count,
        // so -0.00001 prints with N or E.
        if (latitude) {
            degStr = String.format("%02d", degrees);
            direction = isNegative ? "S" : "N";
            return degStr + decimalPart + direction;
        } else {
            degStr = String.format("%03d", degrees);
            direction = isNegative ? "W" : "E";
            return degStr + decimalPart + direction;
        }
    }
}
