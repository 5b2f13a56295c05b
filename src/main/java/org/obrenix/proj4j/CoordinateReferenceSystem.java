package org.obrenix.proj4j;

/**
 * Stand-in for the proj4j fork's CoordinateReferenceSystem: hands on to the served
 * org.locationtech.proj4j (1.4.1) coordinate reference system.
 */
public class CoordinateReferenceSystem {

    public final org.locationtech.proj4j.CoordinateReferenceSystem crs;

    public CoordinateReferenceSystem(org.locationtech.proj4j.CoordinateReferenceSystem crs) {
        this.crs = crs;
    }

    /** The proj4 parameter string of the system, e.g. "+proj=utm +zone=30 +ellps=WGS84". */
    public String getParameterString() {
        return crs.getParameterString();
    }

    public String getName() {
        return crs.getName();
    }
}
