package unnamed;

import android.graphics.Matrix;

import com.github.mikephil.charting.charts.LineChart;

/**
 * The zoom and pan of a chart: a matrix with the horizontal and vertical zoom (1 = all data
 * fits) and the horizontal offset in pixels (0 or negative), applied over the fitted drawing.
 */
public class ViewPortHandler {
    public final Matrix matrix = new Matrix();
    public float contentWidth = 1f;

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * The current matrix with the zoom set to scaleX, scaleY (at least 1).
     */
    public Matrix zoomMatrix(float scaleX, float scaleY) {
        float[] v = new float[9];
        matrix.getValues(v);
        v[Matrix.MSCALE_X] = Math.max(1f, scaleX);
        v[Matrix.MSCALE_Y] = Math.max(1f, scaleY);
        Matrix m = new Matrix();
        m.setValues(v);
        return m;
    }

    /**
     * Takes newMatrix as the chart's zoom and pan, kept inside the data; redraws when asked.
     */
    public void refresh(Matrix newMatrix, LineChart chart, boolean invalidate) {
        float[] v = new float[9];
        newMatrix.getValues(v);
        float scale = Math.max(1f, v[Matrix.MSCALE_X]);
        float minTrans = -(contentWidth * scale - contentWidth);
        v[Matrix.MSCALE_X] = scale;
        v[Matrix.MSCALE_Y] = Math.max(1f, v[Matrix.MSCALE_Y]);
        v[Matrix.MTRANS_X] = Math.min(0f, Math.max(minTrans, v[Matrix.MTRANS_X]));
        v[Matrix.MTRANS_Y] = 0f;
        matrix.setValues(v);
        if (invalidate && chart != null) chart.invalidate();
    }

    public float getScaleX() {
        float[] v = new float[9];
        matrix.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    public float getTransX() {
        float[] v = new float[9];
        matrix.getValues(v);
        return v[Matrix.MTRANS_X];
    }
}
