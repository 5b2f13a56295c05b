package org.free.garminimg;

/**
 * Stand-in for the garminimg library: Garmin map units (24-bit, 2^24 = 360 degrees) to degrees.
 */
public class CoordUtils {

    public static double toWGS84(int mapUnits) {
        return mapUnits * 360d / (1 << 24);
    }
}
