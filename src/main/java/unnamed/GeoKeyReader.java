/*
 * Reads the GeoKey directory, model tie point and pixel scale from the first TIFF directory, picks
 * an EPSG code from the keys and builds that coordinate system. The image's outer corners in that
 * system come from the tie point and scale. Each corner is transformed to WGS84 longitude/latitude
 * into one of the ProjectionSetup's four points, and the system corners and the x scale are stored
 * as well. A missing tag, an unusable code or an unknown system gives null.
 */
package unnamed;

import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.obrenix.proj4j.CRSFactory;
import org.obrenix.proj4j.CoordinateReferenceSystem;

import java.util.List;

/**
 * The georeferencing of a GeoTIFF: the EPSG system of its GeoKeys (projected 3072 or geographic
 * 2048), its tie point and pixel scale, and the four image corners in latitude/longitude
 * (A top-left, B bottom-left, C top-right, D bottom-right).
 */
public class GeoKeyReader {

    private static final int MODEL_PIXEL_SCALE = 33550;
    private static final int MODEL_TIEPOINT = 33922;
    private static final int GEO_KEY_DIRECTORY = 34735;

    /** Null when the file has no usable georeferencing. */
    public static ProjectionSetup readProjection(List<TiffDirectory> dirs) {
        if (dirs == null || dirs.isEmpty()) return null;
        TiffDirectory d = dirs.get(0);
        double[] keys = d.get(GEO_KEY_DIRECTORY);
        double[] tie = d.get(MODEL_TIEPOINT);
        double[] scale = d.get(MODEL_PIXEL_SCALE);
        if (keys == null || tie == null || scale == null || tie.length < 6 || scale.length < 2) return null;
        int code = 0;
        // After a 4-value header, GeoKey entries come in fours: key id, tag location, count,
        // value. Location 0 means the value is stored in the entry itself. A projected key (3072)
        // ends the search; a geographic one (2048) is kept but gives way to a later 3072.
        for (int i = 4; i + 3 < keys.length; i += 4) {
            int key = (int) keys[i];
            if ((key == 3072 || key == 2048) && keys[i + 1] == 0) {
                code = (int) keys[i + 3];
                if (key == 3072) break;
            }
        }
        // 32767 is GeoTIFF's user-defined value, which names no EPSG system.
        if (code <= 0 || code == 32767) return null;
        CoordinateReferenceSystem crs = new CRSFactory().createFromName("EPSG:" + code);
        if (crs == null) return null;
        ProjectionSetup ps = new ProjectionSetup();
        ps.crs = crs;
        double w = d.getImageWidth(), h = d.getImageHeight();
        // The tie point maps raster (tie[0], tie[1]) to model (tie[3], tie[4]); stepping back
        // gives the top-left corner, with Y rising upward. Example: tie (10, 20, 0, 500000,
        // 4000000) and scale (2, 2) give x0 499980 and y0 4000040.
        double x0 = tie[3] - tie[0] * scale[0], y0 = tie[4] + tie[1] * scale[1];
        // With width 100 and height 50 in that example, x1 is 500180 and y1 is 3999940.
        double x1 = x0 + w * scale[0], y1 = y0 - h * scale[1];
        CoordinateTransform t = new CoordinateTransformFactory().createTransform(crs.crs,
                new org.locationtech.proj4j.CRSFactory().createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs"));
        set(ps.pointA, t, x0, y0);
        set(ps.pointB, t, x0, y1);
        set(ps.pointC, t, x1, y0);
        set(ps.pointD, t, x1, y1);
        ps.origin = new double[]{x0, y0, x1, y1};
        ps.valid = true;
        // Only the x pixel scale is kept.
        ps.scale = (float) scale[0];
        return ps;
    }

    private static void set(MutablePoint p, CoordinateTransform t, double x, double y) {
        ProjCoordinate out = t.transform(new ProjCoordinate(x, y), new ProjCoordinate());
        p.lon = out.x;
        p.lat = out.y;
    }
}
