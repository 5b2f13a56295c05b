/*
 * Turns the position part of an APRS info field into an Android Location. Both parsers check that
 * the field is long enough for their layout and convert it to signed degrees. They then pass the
 * result through location, which rejects values outside ±90 latitude or ±180 longitude. Every
 * failure is a plain Exception with a message.
 */
package unnamed;

import android.location.Location;

/**
 * Positions of APRS packets, read from the info field at an offset: uncompressed
 * "DDMM.mmN/DDDMM.mmW$" (spaces of an ambiguous position read as 0), or compressed (symbol table,
 * 4 base-91 digits of latitude, 4 of longitude, symbol code...).
 */
public class PositionParser {

    public static Location parseUncompressed(byte[] info, int offset) throws Exception {
        if (info.length < offset + 19) {
            throw new Exception("Invalid uncompressed position, too short.");
        }
        // Latitude is the 8 bytes DDMM.mmN. The byte at offset+8 (the symbol table) is skipped,
        // and longitude is the next 9 bytes, DDDMM.mmW, followed by the symbol code; this gives
        // the 19-byte minimum.
        String lat = new String(info, offset, 8).replace(' ', '0');
        String lon = new String(info, offset + 9, 9).replace(' ', '0');
        // Degrees plus minutes over 60: "4903.50N" gives 49 + 3.50 / 60 ≈ 49.0583.
        double latitude = Integer.parseInt(lat.substring(0, 2)) + Double.parseDouble(lat.substring(2, 7)) / 60.0;
        char ns = Character.toUpperCase(lat.charAt(7));
        if (ns == 'S') latitude = -latitude;
        else if (ns != 'N') throw new Exception("Invalid latitude hemisphere: " + ns);
        double longitude = Integer.parseInt(lon.substring(0, 3)) + Double.parseDouble(lon.substring(3, 8)) / 60.0;
        char ew = Character.toUpperCase(lon.charAt(8));
        if (ew == 'W') longitude = -longitude;
        else if (ew != 'E') throw new Exception("Invalid longitude hemisphere: " + ew);
        return location(latitude, longitude);
    }

    public static Location parseCompressed(byte[] info, int offset) throws Exception {
        if (info.length < offset + 13) {
            throw new Exception("Invalid compressed position, too short.");
        }
        // The byte at offset is the symbol table, so the latitude digits start at offset+1 and the
        // longitude digits at offset+5. Latitude counts down from 90 and longitude counts up from
        // -180.
        double latitude = 90.0 - base91(info, offset + 1) / 380926.0;
        double longitude = -180.0 + base91(info, offset + 5) / 190463.0;
        return location(latitude, longitude);
    }

    public static long base91(byte[] info, int offset) throws Exception {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            // Each byte minus 33 must fall in 0..90, so '!' is digit 0 and four '!' give 0. The
            // digits are read most significant first.
            int c = (info[offset + i] & 0xff) - 33;
            if (c < 0 || c > 90) throw new Exception("Invalid base-91 digit in compressed position.");
            value = value * 91 + c;
        }
        return value;
    }

    public static Location location(double latitude, double longitude) throws Exception {
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            throw new Exception("Position out of range.");
        }
        Location loc = new Location("aprs");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        return loc;
    }
}
