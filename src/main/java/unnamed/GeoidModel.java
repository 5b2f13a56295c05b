package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;

/**
 * Geoid heights from a grid of geoid undulations N (height of the geoid above the WGS84
 * ellipsoid) in the text format of the NGA's EGM96 grid file WW15MGH.GRD: a header "south north
 * west east dlat dlon" in degrees, then the values in metres row by row from north to south,
 * west to east. The grid is the asset "geoid.grd" or the file geoid.grd in the app's folder;
 * without one every height is 0. Values between grid nodes are interpolated bilinearly.
 * getHeight gives -N, the correction from an ellipsoidal height to a height above sea level
 * (msl = ellipsoidal + getHeight).
 */
public class GeoidModel {

    private static float[] grid;
    private static double south, north, west, east, dLat, dLon;
    private static int rows, cols;
    private static boolean loaded;

    public GeoidModel() {
        load();
    }

    private static synchronized void load() {
        if (loaded) return;
        loaded = true;
        Aplicacion app = Aplicacion.instance;
        if (app == null) return;
        InputStream in = null;
        try {
            File f = new File(app.appDirectory, "geoid.grd");
            in = f.exists() ? new FileInputStream(f) : app.getAssets().open("geoid.grd");
            StreamTokenizer st = new StreamTokenizer(new BufferedReader(new InputStreamReader(in)));
            st.resetSyntax();
            st.wordChars('0', '9');
            st.wordChars('.', '.');
            st.wordChars('-', '-');
            st.wordChars('+', '+');
            st.wordChars('e', 'e');
            st.wordChars('E', 'E');
            st.whitespaceChars(0, ' ');
            double[] header = new double[6];
            for (int i = 0; i < 6; i++) header[i] = next(st);
            south = header[0];
            north = header[1];
            west = header[2];
            east = header[3];
            dLat = header[4];
            dLon = header[5];
            rows = (int) Math.round((north - south) / dLat) + 1;
            cols = (int) Math.round((east - west) / dLon) + 1;
            float[] g = new float[rows * cols];
            for (int i = 0; i < g.length; i++) g[i] = (float) next(st);
            grid = g;
        } catch (Exception e) {
            grid = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static double next(StreamTokenizer st) throws Exception {
        if (st.nextToken() != StreamTokenizer.TT_WORD) throw new IllegalStateException("grid");
        return Double.parseDouble(st.sval);
    }

    /** -N at a point, in metres; 0 without a grid. */
    public double getHeight(double latitude, double longitude) {
        float[] g = grid;
        if (g == null) return 0;
        double lat = Math.max(south, Math.min(north, latitude));
        double lon = longitude;
        while (lon < west) lon += 360;
        while (lon > east) lon -= 360;
        double r = (north - lat) / dLat;
        double c = (lon - west) / dLon;
        int r0 = Math.min((int) Math.floor(r), rows - 1);
        int c0 = Math.min((int) Math.floor(c), cols - 1);
        int r1 = Math.min(r0 + 1, rows - 1);
        int c1 = Math.min(c0 + 1, cols - 1);
        double fr = r - r0, fc = c - c0;
        double top = g[r0 * cols + c0] * (1 - fc) + g[r0 * cols + c1] * fc;
        double bottom = g[r1 * cols + c0] * (1 - fc) + g[r1 * cols + c1] * fc;
        return -(top * (1 - fr) + bottom * fr);
    }
}
