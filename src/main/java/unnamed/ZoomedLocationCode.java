/*
 * Builds an Open Location Code string for a latitude and longitude. Five base-20 digit pairs
 * narrow a cell from 20 degrees down to 0.000125 degrees. Digits past ten split the last cell into
 * a 5-row by 4-column grid, one character per step. Codes shorter than eight digits are padded
 * with '0', and a '+' always goes after the eighth character.
 */
package unnamed;

/**
 * Open Location Code ("plus code") of a point, e.g. "8FVC9G8F+6X". length is the number of code
 * digits: 2, 4, 6, 8, 10 (about 14 m), or up to 15 for finer cells; other values give 10.
 */
public class ZoomedLocationCode {
    public static final String ALPHABET = "23456789CFGHJMPQRVWX";
    public static final int PAIR_LENGTH = 10;
    public static final int SEPARATOR_POSITION = 8;
    public static final int GRID_ROWS = 5;
    public static final int GRID_COLUMNS = 4;

    public static String format(double latitude, double longitude, int length) {
        // Lengths outside 2..15, and odd lengths below ten, fall back to ten digits; for example 7
        // becomes 10, while 11 stays 11.
        if (length < 2 || length > 15 || (length < PAIR_LENGTH && length % 2 == 1)) {
            length = PAIR_LENGTH;
        }
        double lat = Math.min(Math.max(latitude, -90.0), 90.0);
        // Longitude wraps into [-180, 180): 190 gives ((370 % 360) + 360) % 360 - 180 = -170.
        double lon = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        // Latitude 90 would give a first digit of 180 / 20 = 9, outside the nine rows; the nudge
        // keeps it in the top row.
        if (lat == 90.0) {
            lat -= 1e-9;
        }
        // Both values are shifted to start at zero, so the floor divisions below give non-negative
        // digit indices.
        lat += 90.0;
        lon += 180.0;

        StringBuilder code = new StringBuilder();
        double resolution = 20.0;
        int pairs = Math.min(length, PAIR_LENGTH);
        for (int i = 0; i < pairs; i += 2) {
            int latDigit = (int) Math.floor(lat / resolution);
            int lonDigit = (int) Math.floor(lon / resolution);
            lat -= latDigit * resolution;
            lon -= lonDigit * resolution;
            code.append(ALPHABET.charAt(latDigit)).append(ALPHABET.charAt(lonDigit));
            resolution /= 20.0;
        }
        // After five pairs, resolution is 20 / 20^5; times 20 it is 0.000125, the cell size of the
        // last pair.
        double latPlace = resolution * 20.0;
        double lonPlace = latPlace;
        for (int i = PAIR_LENGTH; i < length; i++) {
            latPlace /= GRID_ROWS;
            lonPlace /= GRID_COLUMNS;
            // Clamping to the last row or column absorbs rounding at a cell's upper edge; the
            // character index row * 4 + col falls in 0..19.
            int row = Math.min((int) Math.floor(lat / latPlace), GRID_ROWS - 1);
            int col = Math.min((int) Math.floor(lon / lonPlace), GRID_COLUMNS - 1);
            lat -= row * latPlace;
            lon -= col * lonPlace;
            code.append(ALPHABET.charAt(row * GRID_COLUMNS + col));
        }
        // With length 4, for example, "8FVC" becomes "8FVC0000" and then "8FVC0000+".
        while (code.length() < SEPARATOR_POSITION) {
            code.append('0');
        }
        code.insert(SEPARATOR_POSITION, '+');
        return code.toString();
    }
}
