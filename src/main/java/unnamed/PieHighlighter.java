/*
 * Highlighter for a PieChart that passes the chart to ChartHighlighter and checks the chart's data
 * on a touch lookup.
 */
package unnamed;

import com.github.mikephil.charting.charts.PieChart;

public class PieHighlighter extends ChartHighlighter<PieChart> {
    public PieHighlighter(PieChart chart) {
        super(chart);
    }

    @Override
    public Highlight getHighlightByTouchPoint(int index, float x, float y) {
        ChartDataUtils.checkData(((PieChart) this.chart).getData());
        throw null;
    }
}
