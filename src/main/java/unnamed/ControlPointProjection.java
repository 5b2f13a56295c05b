package unnamed;

/**
 * An image placed by control points: pixels (src row 0 x, row 1 y) matched to geographic points
 * (dst row 0 longitude, row 1 latitude), joined by least-squares affine fits in both directions.
 * project/transformPixel take a pixel to {lat, lon}; transform/unproject take (lat, lon) to
 * {x, y} pixels.
 */
public class ControlPointProjection extends Projection {

    private final double[] lonOfPixel, latOfPixel, xOfGeo, yOfGeo;

    public ControlPointProjection(CoordinateSystem datum, double[][] src, double[][] dst) {
        super(datum);
        lonOfPixel = fit(src[0], src[1], dst[0]);
        latOfPixel = fit(src[0], src[1], dst[1]);
        xOfGeo = fit(dst[0], dst[1], src[0]);
        yOfGeo = fit(dst[0], dst[1], src[1]);
    }

    /** v = a + b*u + c*w by least squares. */
    private static double[] fit(double[] u, double[] w, double[] v) {
        double[][] m = new double[3][4];
        for (int i = 0; i < v.length; i++) {
            double[] r = {1, u[i], w[i]};
            for (int a = 0; a < 3; a++) {
                for (int b = 0; b < 3; b++) m[a][b] += r[a] * r[b];
                m[a][3] += r[a] * v[i];
            }
        }
        for (int c = 0; c < 3; c++) {
            int piv = c;
            for (int r = c + 1; r < 3; r++) if (Math.abs(m[r][c]) > Math.abs(m[piv][c])) piv = r;
            double[] t = m[c]; m[c] = m[piv]; m[piv] = t;
            if (Math.abs(m[c][c]) < 1e-15) return new double[]{v.length > 0 ? v[0] : 0, 0, 0};
            for (int r = 0; r < 3; r++) {
                if (r == c) continue;
                double f = m[r][c] / m[c][c];
                for (int k = c; k < 4; k++) m[r][k] -= f * m[c][k];
            }
        }
        return new double[]{m[0][3] / m[0][0], m[1][3] / m[1][1], m[2][3] / m[2][2]};
    }

    @Override
    public double[] project(double x, double y, double[] dst) {
        double lon = lonOfPixel[0] + lonOfPixel[1] * x + lonOfPixel[2] * y;
        double lat = latOfPixel[0] + latOfPixel[1] * x + latOfPixel[2] * y;
        dst[0] = lat;
        dst[1] = lon;
        return dst;
    }

    @Override
    public double[] transformPixel(double x, double y, double[] dst) {
        return project(x, y, dst);
    }

    @Override
    public double[] transform(double lat, double lon, double[] dst) {
        dst[0] = xOfGeo[0] + xOfGeo[1] * lon + xOfGeo[2] * lat;
        dst[1] = yOfGeo[0] + yOfGeo[1] * lon + yOfGeo[2] * lat;
        return dst;
    }

    @Override
    public double[] unproject(double lat, double lon, double[] dst) {
        return transform(lat, lon, dst);
    }
}
