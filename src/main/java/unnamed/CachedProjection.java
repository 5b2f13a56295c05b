package unnamed;

import android.util.SparseArray;

public class CachedProjection implements CoefficientProvider, TileGrid {

    // per key: one instance per level (22 levels)
    public static final SparseArray instances = new SparseArray<>();

    public final TileSystem projection;

    /**
     * One array handed to every instance's TileSystem, so all cached instances share it.
     */
    public static final double[] sharedBuffer = new double[2];

    public CachedProjection(int i, double[] dArr, int i2) {
        this.projection = new TileSystem(i, i2, dArr);
    }

    /**
     * Cached by (i2, i). i must be 0..21, or the array access throws; i2 can be any int key.
     */
    public static CoefficientProvider getInstance(int i, int i2) {
        SparseArray sparseArray = instances;
        CoefficientProvider[] hms = (CoefficientProvider[]) sparseArray.get(i2);
        if (hms == null) {
            hms = new CoefficientProvider[22];
            sparseArray.put(i2, hms);
        }
        if (hms[i] == null) {
            hms[i] = new CachedProjection(i, sharedBuffer, i2);
        }
        return hms[i];
    }

    @Override
    public double[] getDoubleArray(int i, int i2, double[] dArr) {
        // i is the row (y index) and i2 the column (x index); getTransformedInts writes them back
        // in that same order.
        dArr[0] = projection.indexToX(i2);
        dArr[1] = projection.indexToY(i);
        return dArr;
    }

    @Override
    public int[] getIntArray(double d, double d2, int[] iArr) {
        // Uses a fresh array per call, not sharedBuffer.
        double[] dArr = new double[2];
        toWorld(d, d2, dArr);
        getTransformedInts(dArr[0], dArr[1], iArr);
        return iArr;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public double[] getTransformedDoubles(double d, double d2, double[] dArr) {
        return projection.transform(d, d2, dArr);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int[] getTransformedInts(double d, double d2, int[] iArr) {
        iArr[1] = projection.xToIndex(d);
        iArr[0] = projection.yToIndex(d2);
        return iArr;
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
        getDoubleArray(level, unitIndex, output);
        getTransformedDoubles(output[0], output[1], output);

        return output;
    }

    public double[] toWorld(double d, double d2, double[] dArr) {
        return projection.toWorld(d, d2, dArr);
    }
}
