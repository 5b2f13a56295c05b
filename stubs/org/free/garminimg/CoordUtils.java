// Stand-in for the garminimg library (JGarminImgParser, org.free.garminimg; not served by Maven Central).
package org.free.garminimg;

/**
 * Stand-in for the garminimg library: Garmin map units (24-bit, 2^24 = 360 degrees) to degrees and back.
 */
public class CoordUtils {

    public static double toWGS84(int mapUnits) {
        return mapUnits * 360d / (1 << 24);
    }

    public static int fromWGS84(double degrees) {
        return (int) Math.round(degrees * (1 << 24) / 360d);
    }
}
