/*
 * Bounds of a track point that also keeps the point's coordinates as projected into the caller's
 * buffer of at least two slots.
 */
package unnamed;

public class GeoShape extends Bounds {

    public final double lon;
    public final double lat;

    public GeoShape(TrackPoint tp, Projection p, double[] temp) {
        super(tp);
        // temp receives the projected coordinates
        p.project(tp.lat, tp.lon, temp);
        lon = temp[0];
        lat = temp[1];
    }
}
