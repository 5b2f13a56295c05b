/*
 * Caches one projection wrapper per (key, zoom) pair and converts between integer grid indices,
 * projected coordinates and latitude/longitude by delegating to a TileSystem. getInstance keeps,
 * per key, an array of 22 slots in a static SparseArray, creating the array and then the slot's
 * instance on first request. Instances made by getInstance all share the static sharedBuffer.
 * getTermDoubles chains getDoubleArray and getTransformedDoubles through one output array, while
 * getIntArray goes the other way through toWorld and getTransformedInts.
 */
package unnamed;

import android.util.SparseArray;

public class CachedProjection implements CoefficientProvider, TileGrid {

    // per key: one instance per level (22 levels)
    public static final SparseArray instances = new SparseArray<>();

    public final TileSystem projection;

    public static final double[] sharedBuffer = new double[2];

    public CachedProjection(int zoom, double[] buffer, int key) {
        this.projection = new TileSystem(zoom, key, buffer);
    }

    /**
     * Cached by (key, zoom). zoom must be 0..21, or the array access throws; key can be any int.
     */
    public static CoefficientProvider getInstance(int zoom, int key) {
        SparseArray sparseArray = instances;
        // The cast assumes every value stored under a key is the 22-slot array put below; the raw
        // SparseArray itself does not enforce this.
        CoefficientProvider[] hms = (CoefficientProvider[]) sparseArray.get(key);
        if (hms == null) {
            hms = new CoefficientProvider[22];
            sparseArray.put(key, hms);
        }
        if (hms[zoom] == null) {
            hms[zoom] = new CachedProjection(zoom, sharedBuffer, key);
        }
        return hms[zoom];
    }

    @Override
    public double[] getDoubleArray(int i, int i2, double[] dArr) {
        // The arguments cross over: the second index gives x and the first gives y.
        dArr[0] = projection.indexToX(i2);
        dArr[1] = projection.indexToY(i);
        return dArr;
    }

    @Override
    public int[] getIntArray(double x, double y, int[] result) {
        // A fresh temporary holds the world coordinates between toWorld and getTransformedInts, so
        // result is written only in the second step.
        double[] latLon = new double[2];
        toWorld(x, y, latLon);
        getTransformedInts(latLon[0], latLon[1], result);
        return result;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public double[] getTransformedDoubles(double lat, double lon, double[] result) {
        return projection.transform(lat, lon, result);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int[] getTransformedInts(double lat, double lon, int[] result) {
        // Crossed again: lat goes through xToIndex into slot 1 and lon through yToIndex into slot
        // 0, mirroring getDoubleArray's layout.
        result[1] = projection.xToIndex(lat);
        result[0] = projection.yToIndex(lon);
        return result;
    }

    @Override
    public Projection getSource() {
        return projection;
    }

    @Override
    public int getDefaultValue() {
        return projection.getDefaultValue();
    }

    @Override
    public double[] getTermDoubles(int level, int unitIndex, double[] output) {
        // output is reused: getDoubleArray fills it with (x, y), and the transform then reads
        // those two values and overwrites them, so output needs at least two elements.
        getDoubleArray(level, unitIndex, output);
        getTransformedDoubles(output[0], output[1], output);

        return output;
    }

    public double[] toWorld(double x, double y, double[] result) {
        return projection.toWorld(x, y, result);
    }
}
