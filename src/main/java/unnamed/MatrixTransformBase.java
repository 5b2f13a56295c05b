package unnamed;

import android.graphics.Matrix;

/**
 * A transform from chart values to pixels, built in matrix from the chart's size and offsets
 * (host); subclasses set it up in updateTransform.
 */
public abstract class MatrixTransformBase {
    public final TransformHost host;
    public final Matrix matrix = new Matrix();

    public MatrixTransformBase(TransformHost host) {
        this.host = host;
    }

    /** Rebuilds matrix; inverted mirrors the x axis. */
    public abstract void updateTransform(boolean inverted);
}
