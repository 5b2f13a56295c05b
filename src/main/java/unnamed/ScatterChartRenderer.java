/*
 * Subclass of DataRenderer that holds a scatter data provider and a two-float point buffer.
 * initBuffers and drawGridLines do nothing, and drawValues acts only when isDrawingValuesAllowed
 * accepts the provider.
 */
package unnamed;

import android.graphics.Canvas;

public class ScatterChartRenderer extends DataRenderer {
    public ScatterDataProvider chart;

    /**
     * Reusable two-element buffer allocated once per renderer.
     */
    public float[] pointBuffer = new float[2];

    public ScatterChartRenderer(ScatterDataProvider chart, ViewPort viewPortHandler, TransformHost trans) {
        super(viewPortHandler, trans);
        this.chart = chart;
    }

    @Override
    public void initBuffers() {
        // nothing to do here
    }

    @Override
    public void drawData(Canvas c) {
        chart.getScatterData();
        throw null;
    }

    @Override
    public void drawValues(Canvas c) {
        if (isDrawingValuesAllowed(chart)) {
            chart.getScatterData();
            throw null;
        }
    }

    @Override
    public void drawGridLines(Canvas c) {
        // Do Nothing
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        chart.getScatterData();

        // An empty indices array skips the branch.
        if (indices.length > 0) {
            indices[0].getDataSetIndex();
            throw null;
        }
    }
}
