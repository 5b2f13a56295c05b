package unnamed;

import java.io.Closeable;
import java.io.RandomAccessFile;

/**
 * Base of the elevation (DEM) sources: the file being read, and the shading of a grid cell from
 * its four corner heights (sw, nw, se, ne) at a point inside the cell (fx eastward, fy northward,
 * 0..1), the cell being cellX metres wide and cellY metres high.
 */
public abstract class ElevationSource {

    /** Relief colours, from low to high. */
    public static int[] palette;

    public RandomAccessFile currentFile;

    public ElevationSource() {
    }

    /** Elevation in metres at the point; -9999 when unknown. */
    public abstract float getElevation(double lat, double lon);

    /** Builds the relief palette: green lowlands through brown to white peaks (256 colours). */
    public static synchronized void initPalette() {
        int[][] stops = {{0, 0x4a, 0x8c, 0x3c}, {64, 0xa8, 0xc6, 0x6c}, {128, 0xe8, 0xd8, 0x8c}, {192, 0xa0, 0x70, 0x48}, {255, 0xff, 0xff, 0xff}};
        int[] p = new int[256];
        for (int s = 0; s < stops.length - 1; s++) {
            int[] a = stops[s], b = stops[s + 1];
            for (int i = a[0]; i <= b[0]; i++) {
                float t = (i - a[0]) / (float) (b[0] - a[0]);
                p[i] = 0xff000000 | (Math.round(a[1] + t * (b[1] - a[1])) << 16) | (Math.round(a[2] + t * (b[2] - a[2])) << 8) | Math.round(a[3] + t * (b[3] - a[3]));
            }
        }
        palette = p;
    }

    public static void closeQuietly(Closeable c) {
        CloseUtils.closeQuietly(c);
    }

    /** Sampling steps are powers of two (1, 2, 4...), the largest not above the step. */
    public static int normalizeStep(int step) {
        int s = 1;
        while (s * 2 <= step) s *= 2;
        return s;
    }

    /** Bilinear height inside the cell. */
    public static float interpolate(int sw, int nw, int se, int ne, float fx, float fy) {
        float south = sw + (se - sw) * fx;
        float north = nw + (ne - nw) * fx;
        return south + (north - south) * fy;
    }

    /** {dz/dx, dz/dy} of the cell at the point. */
    private static double[] gradient(int sw, int nw, int se, int ne, float fx, float fy, float cellX, float cellY) {
        double dzdx = ((se - sw) * (1 - fy) + (ne - nw) * fy) / Math.max(cellX, 1e-3f);
        double dzdy = ((nw - sw) * (1 - fx) + (ne - se) * fx) / Math.max(cellY, 1e-3f);
        return new double[]{dzdx, dzdy};
    }

    /** Grey 0..255 of the hillshade (sun from the north-west, 45 degrees high). */
    public static int computeHillshade(int sw, int nw, int se, int ne, float fx, float fy, float cellX, float cellY) {
        double[] g = gradient(sw, nw, se, ne, fx, fy, cellX, cellY);
        double slope = Math.atan(Math.hypot(g[0], g[1]));
        double aspect = Math.atan2(-g[1], -g[0]);
        double zenith = Math.toRadians(45), azimuth = Math.toRadians(135);
        double shade = Math.cos(zenith) * Math.cos(slope) + Math.sin(zenith) * Math.sin(slope) * Math.cos(azimuth - aspect);
        return (int) Math.max(0, Math.min(255, Math.round(255 * shade)));
    }

    /** Slope in degrees at the point. */
    public static double computeSlope(int sw, int nw, int se, int ne, float fx, float fy, float cellX, float cellY) {
        double[] g = gradient(sw, nw, se, ne, fx, fy, cellX, cellY);
        return Math.toDegrees(Math.atan(Math.hypot(g[0], g[1])));
    }

    /** Relief colour of the height at the point, shaded by the hillshade. */
    public static int computeReliefColor(int sw, int nw, int se, int ne, float fx, float fy, float cellX, float cellY) {
        if (palette == null) initPalette();
        float h = interpolate(sw, nw, se, ne, fx, fy);
        int i = (int) Math.max(0, Math.min(palette.length - 1, h * palette.length / 4000f));
        int c = palette[i];
        float shade = 0.5f + computeHillshade(sw, nw, se, ne, fx, fy, cellX, cellY) / 510f;
        int r = Math.min(255, (int) (((c >> 16) & 0xff) * shade));
        int g = Math.min(255, (int) (((c >> 8) & 0xff) * shade));
        int b = Math.min(255, (int) ((c & 0xff) * shade));
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    /** Avalanche slope colours: none below 27 degrees, yellow, orange, red, violet from 45. */
    public static int slopeColor(int alpha, double degrees) {
        int rgb;
        if (degrees < 27) return 0;
        else if (degrees < 30) rgb = 0xf0e100;
        else if (degrees < 35) rgb = 0xff9b00;
        else if (degrees < 45) rgb = 0xff0000;
        else rgb = 0xb000b0;
        return (alpha << 24) | rgb;
    }

    /** Continuous slope colours from green (flat) to red (45 degrees and more). */
    public static int slopeColorAlternate(int alpha, double degrees) {
        float t = (float) Math.max(0, Math.min(1, degrees / 45d));
        int r = (int) (255 * Math.min(1f, 2 * t));
        int g = (int) (255 * Math.min(1f, 2 * (1 - t)));
        return (alpha << 24) | (r << 16) | (g << 8);
    }
}
