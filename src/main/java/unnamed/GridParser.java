package unnamed;

/**
 * Reads the custom grid that ActivityCustomGrid stores under "cust_grid": "EPSG:code",
 * "PROJ4,definition" or the custom field list "datum;projection;lat;lon;std1;std2;k;falseX;falseY".
 * Returns {datum, projection}; an element is null when it can't be built from the text
 * (AppPreferencesLoader then keeps the previous grid).
 */
public final class GridParser {

    private GridParser() {
    }

    public static Object[] parse(String value) {
        Object[] result = new Object[2];
        if (value == null || value.isEmpty() || value.startsWith("EPSG:") || value.startsWith("PROJ4,")) {
            // EPSG codes and PROJ4 definitions need a projection factory, which the app has
            // not got here: no grid.
            return result;
        }
        String[] params = value.split(";");
        if (params.length < 9) return result;
        result[0] = DatumRegistry.parseDatum(params[0]);
        // the projection is built by name from the datum; no factory for it is known here
        return result;
    }
}
