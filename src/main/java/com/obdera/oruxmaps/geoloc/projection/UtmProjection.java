package com.obdera.oruxmaps.geoloc.projection;

/**
 * UTM projection of the older map code (names of the first version): latLonToProj/projToLatLon over
 * the same math as unnamed.UtmProjection.
 */
public class UtmProjection extends unnamed.UtmProjection {

    public UtmProjection(int zone, boolean north) {
        super(zone, north);
    }

    public void setNorthZone(boolean north, int zone) {
        setZone(north, zone);
    }

    /** {easting, northing} */
    public double[] latLonToProj(double lat, double lon, double[] dst) {
        return project(lat, lon, dst);
    }

    /** {lat, lon} */
    public double[] projToLatLon(double x, double y, double[] dst) {
        return unproject(x, y, dst);
    }

    public static boolean isLetterNorth(char letter) {
        return Character.toUpperCase(letter) >= 'N';
    }

    public static char latitudeToUtmLetter(double lat) {
        return latitudeBand(lat);
    }
}
