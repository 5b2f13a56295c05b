package unnamed;

import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.obrenix.proj4j.CRSFactory;
import org.obrenix.proj4j.CoordinateReferenceSystem;

import java.math.BigDecimal;

/**
 * Reads the custom grid that ActivityCustomGrid stores under "cust_grid": "EPSG:code",
 * "PROJ4,definition" or the custom field list "datum;projection;lat;lon;std1;std2;k;falseX;falseY".
 * Returns {datum, projection}; an element is null when it can't be built from the text
 * (AppPreferencesLoader then keeps the previous grid).
 * <p>
 * proj4j builds every projection. An EPSG code is looked up like ActivityCustomGrid checked it
 * (CRSFactory.createFromName: the app's EPSG database) and a PROJ4 definition is parsed; both
 * come with the WGS84 datum, and the projection takes WGS84 positions to the system, its own
 * datum shift included. A field list names a datum of DatumRegistry and one of
 * ActivityCustomGrid.projectionNames: the projections with parameters are built from the fields
 * (VICMAP-TM from its fixed ones) on the datum's ellipsoid, the national grids from their fixed
 * EPSG definitions (proj4j's registry) whatever the fields; they take positions already in the
 * datum.
 */
public final class GridParser {

    private static final String WGS84 = "+proj=longlat +datum=WGS84 +no_defs";

    private GridParser() {
    }

    public static Object[] parse(String value) {
        Object[] result = new Object[2];
        if (value == null || value.isEmpty()) return result;
        CRSFactory factory = new CRSFactory();
        try {
            if (value.startsWith("EPSG:") || value.startsWith("PROJ4,")) {
                CoordinateReferenceSystem crs = value.startsWith("EPSG:") ? factory.createFromName(value)
                        : factory.createFromParameters("custom", value.substring(6).trim());
                if (crs == null) return result;
                result[0] = DatumRegistry.defaultDatum;
                result[1] = new CrsProjection(DatumRegistry.defaultDatum,
                        factory.createFromParameters("WGS84", WGS84).crs, crs.crs);
                return result;
            }
            String[] params = value.split(";");
            if (params.length < 9) return result;
            CoordinateSystem datum = DatumRegistry.parseDatum(params[0]);
            result[0] = datum;
            if (datum == null) return result;
            org.locationtech.proj4j.CoordinateReferenceSystem grid;
            int code = epsgCode(params[1]);
            if (code > 0) {
                grid = new org.locationtech.proj4j.CRSFactory().createFromName("EPSG:" + code);
            } else {
                String definition = definition(params);
                if (definition == null) return result;
                Ellipsoid e = datum.ellipsoid != null ? datum.ellipsoid : Ellipsoid.WGS84;
                grid = factory.createFromParameters(params[1], definition + " +a=" + e.semiMajorAxis()
                        + " +b=" + e.semiMajorAxis() * (1 - e.flattening()) + " +units=m +no_defs").crs;
            }
            result[1] = new CrsProjection(datum, grid.createGeographic(), grid);
        } catch (RuntimeException e) {
            // an unknown system or a field that is no number: no projection
        }
        return result;
    }

    /** The EPSG code of the national grids of ActivityCustomGrid.projectionNames, 0 for the others. */
    private static int epsgCode(String projection) {
        switch (projection) {
            case "(IG) Irish Grid":
                return 29902;
            case "Rijksdriehoeksmeting":
                return 28992;
            case "France Lambert I":
                return 27571;
            case "France Lambert II":
                return 27572;
            case "France Lambert III":
                return 27573;
            case "France Lambert IV":
                return 27574;
            case "Swedish Grid":
                return 3021;
            case "British National Grid":
                return 27700;
            case "Victoria Australia VICGRID94":
                return 3111;
            case "Montana State Plane Zone":
                return 32100;
            case "Italy Grid Zone 1":
                return 3003;
            case "Italy Grid Zone 2":
                return 3004;
            case "Victoria Australia (ISG)":
                return 3110;
            case "New Zealand Map Grid":
                return 27200;
            default:
                return 0;
        }
    }

    /**
     * The proj4 parameters of a projection with parameters from fields 2..8 of the list (lat, lon,
     * std1, std2, k, falseX, falseY), without the ellipsoid; null for an unknown name.
     */
    private static String definition(String[] params) {
        Object[] f = new Object[7];
        for (int i = 0; i < 7; i++) {
            f[i] = BigDecimal.valueOf(Double.parseDouble(params[i + 2].trim())).toPlainString();
        }
        String d;
        switch (params[1]) {
            case "Flat Earth":
                d = "+proj=eqc +lat_ts=%1$s +lat_0=%1$s +lon_0=%2$s +x_0=%6$s +y_0=%7$s";
                break;
            case "Mercator":
                d = "+proj=merc +lon_0=%2$s +k_0=%5$s +x_0=%6$s +y_0=%7$s";
                break;
            case "LambertConformalConic":
                d = "+proj=lcc +lat_1=%3$s +lat_2=%4$s +lat_0=%1$s +lon_0=%2$s +k_0=%5$s +x_0=%6$s +y_0=%7$s";
                break;
            case "Transverse Mercator":
                d = "+proj=tmerc +lat_0=%1$s +lon_0=%2$s +k=%5$s +x_0=%6$s +y_0=%7$s";
                break;
            case "American Polyconic":
                d = "+proj=poly +lat_0=%1$s +lon_0=%2$s +x_0=%6$s +y_0=%7$s";
                break;
            case "Equirectangular":
                d = "+proj=eqc +lat_ts=%3$s +lat_0=%1$s +lon_0=%2$s +x_0=%6$s +y_0=%7$s";
                break;
            case "(A)Lambert Azimuthual Equal Area":
                d = "+proj=laea +lat_0=%1$s +lon_0=%2$s +x_0=%6$s +y_0=%7$s";
                break;
            case "Victoria Australia (AMG)":
                // VICMAP-TM, the pseudo AMG zone over the whole state
                d = "+proj=tmerc +lat_0=0 +lon_0=145 +k=0.9996 +x_0=500000 +y_0=10000000";
                break;
            default:
                return null;
        }
        return String.format(java.util.Locale.ROOT, d, f);
    }

    /**
     * A proj4j system as a Projection: project takes (lat, lon) in the geographic system given
     * to the grid's {x, y}, unproject back.
     */
    private static final class CrsProjection extends Projection {

        private final CoordinateTransform toGrid;
        private final CoordinateTransform fromGrid;
        private final ProjCoordinate in = new ProjCoordinate();
        private final ProjCoordinate out = new ProjCoordinate();

        CrsProjection(CoordinateSystem datum, org.locationtech.proj4j.CoordinateReferenceSystem geographic,
                      org.locationtech.proj4j.CoordinateReferenceSystem grid) {
            super(datum);
            CoordinateTransformFactory transforms = new CoordinateTransformFactory();
            toGrid = transforms.createTransform(geographic, grid);
            fromGrid = transforms.createTransform(grid, geographic);
        }

        @Override
        public synchronized double[] project(double lat, double lon, double[] dst) {
            in.x = lon;
            in.y = lat;
            toGrid.transform(in, out);
            dst[0] = out.x;
            dst[1] = out.y;
            return dst;
        }

        @Override
        public synchronized double[] unproject(double x, double y, double[] dst) {
            in.x = x;
            in.y = y;
            fromGrid.transform(in, out);
            dst[0] = out.y;
            dst[1] = out.x;
            return dst;
        }
    }
}
