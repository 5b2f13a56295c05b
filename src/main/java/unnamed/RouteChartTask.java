package unnamed;

import android.graphics.Color;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Builds the elevation chart of the route being planned off the main thread, then shows it in
 * the planner's chart. A cancelled task shows nothing.
 */
public class RouteChartTask extends GeocodeTask {
    public final RoutePlanner planner;

    public RouteChartTask(RoutePlanner planner) {
        this.planner = planner;
    }

    @Override
    public void run() {
        if (cancelled) return;
        final ChartData data = ChartUtils.buildChartData(planner.plannedRoute, null, -1, 8, 0, false, 0.0d, 0.0f, false, -1, Color.BLUE, false);
        if (cancelled) return;
        Aplicacion.instance.runOnMainThread(() -> {
            if (cancelled || planner.graphChart == null) return;
            ChartUtils.applyChartStyle(data, planner.graphChart, Color.WHITE, false, null, null, 10f);
            planner.graphChart.invalidate();
        });
    }
}
