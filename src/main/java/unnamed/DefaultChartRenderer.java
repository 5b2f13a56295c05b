/*
 * ChartRenderer subclass built around a newly created ChartDataSet.
 */
package unnamed;

public class DefaultChartRenderer extends ChartRenderer {

    public DefaultChartRenderer() {
        super(new ChartDataSet());
    }
}
