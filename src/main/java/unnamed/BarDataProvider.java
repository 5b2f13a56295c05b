/*
 * Chart provider contract that adds access to bar chart data.
 */
package unnamed;

public interface BarDataProvider extends BarLineChartProvider {
    BarData getBarData();
}
