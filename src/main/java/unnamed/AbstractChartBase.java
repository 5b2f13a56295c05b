/*
 * Abstract chart base whose constructor passes two nulls to ChartDataBase.
 */
package unnamed;

public abstract class AbstractChartBase extends ChartDataBase {
    protected AbstractChartBase() {
        super(null, null);
    }
}
