// Stand-in for the garminimg library (JGarminImgParser, org.free.garminimg; not served by Maven Central).
package org.free.garminimg;

/**
 * Stand-in for the garminimg library: receives the objects ImgFilesBag.readMap finds (coordinates
 * in 24-bit Garmin map units). Labels are not read.
 */
public interface MapListener {

    /** A point (indexed: from the indexed points of its subdivision). */
    void addPoint(int type, int subType, int longitude, int latitude, boolean indexed);

    /** A polyline (line true) or a polygon of nbPoints points. */
    void addPoly(int type, int[] longitudes, int[] latitudes, int nbPoints, boolean line);
}
