/*
 * Chart renderer that passes each drawing call on to a list of sub-renderers built from the
 * chart's draw order. The draw calls run every sub-renderer in list order on the same canvas. The
 * chart is held through a WeakReference, so createSubRenderers and drawHighlighted do nothing once
 * the chart is gone. Before each sub-renderer draws highlights, they are filtered into a shared
 * list.
 */
package unnamed;

import android.graphics.Canvas;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.CombinedChart;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CombinedChartRenderer extends DataRendererBase {

    public WeakReference chartRef;
    /**
     * Rebuilt by createSubRenderers; the list order is the order in which sub-renderers draw.
     */
    public List renderers = new ArrayList(5);
    /**
     * Scratch list that is reused and cleared for every sub-renderer inside drawHighlighted, so
     * its contents are valid only during that call.
     */
    public List filteredHighlights = new ArrayList();

    public CombinedChartRenderer(CombinedChart chart, ChartAnimation animator, ViewportBounds viewPortHandler) {
        super(animator, viewPortHandler);
        chartRef = new WeakReference(chart);
        // Must run after chartRef is set, because createSubRenderers reads the chart from it.
        createSubRenderers();
    }

    @Override
    public void drawData(Canvas c) {
        for (DataRendererBase r : (List<DataRendererBase>) renderers) {
            r.drawData(c);
        }
    }

    @Override
    public void drawValues(Canvas c) {
        for (DataRendererBase r : (List<DataRendererBase>) renderers) {
            r.drawValues(c);
        }
    }

    @Override
    public void drawGridLines(Canvas c) {
        for (DataRendererBase r : (List<DataRendererBase>) renderers) {
            r.drawGridLines(c);
        }
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        Chart chart = (Chart) chartRef.get();
        if (chart == null) {
            return;
        }

        for (DataRendererBase renderer : (List<DataRendererBase>) renderers) {
            LineChartData data;

            // Only a LineRenderer yields data here; for the other renderer kinds the data getter
            // is called but data stays null.
            if (renderer instanceof BarRenderer) {
                ((BarRenderer) renderer).dataProvider.getBarData();
                data = null;
            } else if (renderer instanceof LineRenderer) {
                data = ((LineRenderer) renderer).dataProvider.getLineData();
            } else {
                if (renderer instanceof CandleRenderer) {
                    ((CandleRenderer) renderer).dataProvider.getCandleData();
                } else if (renderer instanceof ScatterRenderer) {
                    ((ScatterRenderer) renderer).dataProvider.getScatterData();
                } else if (renderer instanceof BubbleRenderer) {
                    ((BubbleRenderer) renderer).dataProvider.getBubbleData();
                }
                data = null;
            }

            // A non-null line data result passes the chart's data to ThrowHelper.fail, and the
            // method does not return normally.
            if (data != null) {
                ThrowHelper.fail(chart.getData());
                throw null;
            }
            // filter out the highlights that should not be rendered
            // (based on data-index)
            this.filteredHighlights.clear();
            // A highlight is kept only if its data index is -1: highlights with data indices [-1,
            // 0] pass on only the first.
            for (Highlight h : indices) {
                if (h.getDataIndex() == -1 || h.getDataIndex() == -1)
                    this.filteredHighlights.add(h);
            }
            Highlight[] highlights = (Highlight[]) this.filteredHighlights
                    .toArray(new Highlight[this.filteredHighlights.size()]);
            // The sub-renderer gets the filtered array, which may be empty.
            renderer.drawHighlighted(c, highlights);
        }
    }

    @Override
    public void initBuffers() {
        for (DataRendererBase renderer : (List<DataRendererBase>) renderers) {
            renderer.initBuffers();
        }
    }

    public void createSubRenderers() {
        // Clearing first means a second call replaces the list instead of adding to it, and the
        // list stays empty if the chart is gone.
        renderers.clear();
        CombinedChart chart = (CombinedChart) chartRef.get();
        if (chart == null) {
            return;
        }
        for (CombinedChart.DrawOrder order : chart.getDrawOrder()) {
            // Only LINE adds a renderer, and only when the chart has line data; the other cases
            // just call the chart's data getter.
            switch (order) {
                case BAR:
                    chart.getBarData();
                    break;
                case BUBBLE:
                    chart.getBubbleData();
                    break;
                case LINE:
                    if (chart.getLineData() != null)
                        renderers.add(new LineRenderer(chart, animator, viewPortHandler));
                    break;
                case CANDLE:
                    chart.getCandleData();
                    break;
                case SCATTER:
                    chart.getScatterData();
                    break;
                default:
                    break;
            }
        }
    }

}
