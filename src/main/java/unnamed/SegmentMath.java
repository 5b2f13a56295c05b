package unnamed;

/**
 * Distances between a position and a straight piece of track.
 */
public abstract class SegmentMath {

    /**
     * Distance in metres from (lat, lon) to the segment a-b, on a local flat projection around
     * the position.
     */
    public static double distanceToSegment(TrackPoint a, TrackPoint b, double lat, double lon) {
        double cos = Math.cos(Math.toRadians(lat));
        double ax = (a.lon - lon) * cos, ay = a.lat - lat;
        double bx = (b.lon - lon) * cos, by = b.lat - lat;
        double dx = bx - ax, dy = by - ay;
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2));
        double px = ax + t * dx, py = ay + t * dy;
        double nearLat = lat + py, nearLon = lon + px / (cos == 0 ? 1 : cos);
        return GeoUtils.distance(lat, lon, nearLat, nearLon);
    }
}
