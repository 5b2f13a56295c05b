/*
 * Shows the current route in a LineChart inside a chart panel and keeps it updated while the
 * config loop flag is set. layoutChart builds and sizes the chart once; loadChartData then
 * snapshots route values on the calling thread, buildChartDataAsync builds chart data on the
 * worker executor, and applyChartData styles and zooms it on the main thread. Settings events and
 * location ticks, registered only between onResume and onPause, rerun layoutChart, with ticks
 * throttled by lastRefreshMillis. The showAllData and needsRedraw flags, set by the two chart
 * buttons and by ChartLoadCallback, decide the zoom after each load.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityEscalatorSegments;
import com.obdera.oruxmapsbeta.R;

public class TrackChartFragment extends ChartPanelFragment {

    /**
     * True zooms to the position window after each load, false only refreshes the matrix; starts
     * from the loop flag.
     */
    public boolean showAllData = Aplicacion.instance.config.loop;
    /**
     * Set by ChartLoadCallback after an interactive gesture so the next load only invalidates and
     * keeps the user's pan or zoom; cleared by both buttons and by a segment zoom.
     */
    public boolean needsRedraw;
    /**
     * Time of the last refresh, checked by onTimerTick to throttle reloads; each layout, button
     * press and gesture end restamps it.
     */
    public long lastRefreshMillis;
    public LineChart lineChart;
    public View secondaryButton;

    /**
     * Held in fields so onPause unregisters the same instances that onResume registered.
     */
    public final SettingsListener trackListener = event -> onSettingsChanged(event);
    public final LocationListener2 timerListener = event -> onTimerTick(event);

    public static void setRedraw(TrackChartFragment fragment, boolean redraw) {
        fragment.needsRedraw = redraw;
    }

    public static void refreshNow(TrackChartFragment fragment) {
        fragment.markRefreshed();
    }

    @Override
    public void createOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, 10500, 10500, R.string.scalator_segments).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 12260, 12260, null).setCheckable(true).setChecked(Aplicacion.instance.config.glowing).setTitle(R.string.s_h_wpt).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        // Starts enabled only when config.glowing is set, matching how handleOptionsItem enables
        // it when item 12260 is checked.
        menu.add(0, 12270, 12270, null).setCheckable(true).setEnabled(Aplicacion.instance.config.glowing).setChecked(Aplicacion.instance.config.hasMenu).setTitle(R.string.pref_s_graph_n).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        addBaseMenuItems(menu);
    }

    @Override
    public int layoutChart(ViewGroup v) {
        View view = this.getView();
        // Returns 0 without touching the container when the fragment is detached or has no view
        // yet.
        if (getActivity() == null || view == null) {
            return 0;
        }
        View chartView;
        final int heightView = view.getHeight();
        // Inflation and sizing happen only on the first call; later calls reuse the chart and only
        // refresh button visibility and data.
        if (lineChart == null) {
            int heightGraph;
            v.removeAllViews();
            ViewGroup.LayoutParams param = v.getLayoutParams();
            // Portrait gives the chart half the view height at panel width; landscape gives full
            // height and half the screen width. Example: a 1200 px tall portrait view yields a 600
            // px chart, and 600 is returned.
            if (this.landscape) {
                heightGraph = heightView;
            } else {
                heightGraph = heightView / 2;
            }
            int wgraph = this.panelWidth;
            if (this.landscape) {
                wgraph = getActivity().getResources().getDisplayMetrics().widthPixels / 2;
            }
            param.width = wgraph;
            param.height = heightGraph;
            v.setLayoutParams(param);
            chartView = View.inflate(this.getContext(), this.landscape ? R.layout.fragment_tc_graphs2_land : R.layout.fragment_tc_graphs2, null);
            v.addView(chartView);
            lineChart = (LineChart) chartView.findViewById(R.id.fl_1);
            lineChart.setLayoutParams(new FrameLayout.LayoutParams(wgraph, heightGraph));
            chartView.findViewById(R.id.bt_rf1).setOnClickListener(v1 -> onHideSeriesClicked(v1));
            secondaryButton = chartView.findViewById(R.id.bt_rf1_2);
            secondaryButton.setOnClickListener(v1 -> onShowSeriesClicked(v1));
            lineChart.setBackgroundColor(Aplicacion.instance.config.activeIndex);
            lineChart.getDescription().setText(getString(R.string.rt_follow) + " -- "
                    + Aplicacion.instance.config.contentDescription + " --");
        }
        // The second button is shown only while the loop flag is set, rechecked on every call.
        secondaryButton.setVisibility(Aplicacion.instance.config.loop ? View.VISIBLE : View.GONE);
        loadChartData();
        // Restamps the throttle so a tick arriving just after a layout doesn't reload again.
        markRefreshed();
        // Reports the vertical space taken: half the view in portrait, none in landscape.
        return landscape ? 0 : heightView / 2;
    }

    @Override
    public boolean handleOptionsItem(MenuItem item) {

        int itemID = item.getItemId();
        if (itemID == 10500) {
            // Opens the segments activity only when RouteTracker has a current route; the result
            // returns to onActivityResult under request code 9993.
            Track t = RouteTracker.getInstance().getCurrentRoute();
            if (t != null) {
                Intent i = new Intent(getContext(), ActivityEscalatorSegments.class);
                startActivityForResult(i, 9993);
            } else {
                Aplicacion.instance.showMessage(R.string.chart_nodata, Toast.LENGTH_SHORT, 3);
            }
            return true;
        } else if (itemID == 12260) {
            // Toggles visibility of the data set labelled with two spaces, if the chart has data
            // and that set exists; the check mark flips regardless, and item 12270 is enabled to
            // match it.
            if (lineChart.getLineData() != null) {
                ChartMarker graph = (ChartLineSet) lineChart.getLineData()
                        .getDataSetByLabel("  ", false);
                if (graph != null) {
                    graph.setVisible(!graph.isVisible());
                    lineChart.invalidate();
                }
            }
            item.setChecked(!item.isChecked());
            optionsMenu.findItem(12270).setEnabled(item.isChecked());
            return true;
        } else if (itemID == 12270) {
            // Same lookup as above, but toggles the set's graph-enabled flag instead of its
            // visibility.
            if (lineChart.getLineData() != null) {
                ChartMarker graph = (ChartLineSet) lineChart.getLineData()
                        .getDataSetByLabel("  ", false);
                if (graph != null) {
                    graph.setGraphEnabled(!graph.isGraphEnabled());
                    lineChart.invalidate();
                }
            }
            item.setChecked(!item.isChecked());
            return true;
        }
        return super.handleOptionsItem(item);
    }

    public final void loadChartData() {
        RouteTracker tracker = RouteTracker.getInstance();
        Track localTrack = tracker.getCurrentRoute();
        // Distance and altitude are read here on the calling thread and captured by the task, so
        // the worker builds from one snapshot; both are zero when the loop flag is off.
        boolean glowing = Aplicacion.instance.config.loop;
        double distance = glowing ? tracker.getRouteDistance() : 0.0d;
        float altitude = glowing ? tracker.getAltitude() : 0.0f;
        Aplicacion.instance.getWorkerExecutor().execute(() -> buildChartDataAsync(localTrack, glowing, distance, altitude));
    }

    public final void onHideSeriesClicked(View v) {
        // Clearing needsRedraw makes the next load apply this mode instead of the
        // gesture-preserving invalidate.
        showAllData = false;
        needsRedraw = false;
        markRefreshed();
        ChartUtils.refreshMatrix(lineChart);
    }

    public final void onShowSeriesClicked(View v) {
        showAllData = true;
        needsRedraw = false;
        markRefreshed();
        // Tries the current segment first and falls back to the position window, the same order
        // applyChartData uses.
        boolean zoom = ChartUtils.zoomToSegment(lineChart, RouteTracker.getInstance().getCurrentSegment());
        if (!zoom) {
            ChartUtils.zoomToPositionWindow(lineChart);
        }
    }

    public final void applyChartData(ChartData cdata) {
        // Data built on the worker may arrive after the activity is gone or finishing; it is
        // dropped then.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // A new ChartLoadCallback is passed on each load so gestures on the restyled chart report
        // back to this fragment.
        ChartUtils.applyChartStyle(cdata, lineChart, Aplicacion.instance.config.activeIndex,
                false, null, new ChartLoadCallback(this), 10);
        // Zoom priority: current segment first; else a gesture view is kept with a plain
        // invalidate; else showAllData picks the position window, falling back to a matrix refresh
        // when that zoom fails; else a matrix refresh.
        boolean zoom = ChartUtils.zoomToSegment(lineChart, RouteTracker.getInstance().getCurrentSegment());
        if (!zoom) {
            if (needsRedraw) {
                lineChart.invalidate();
            } else if (showAllData) {
                if (!ChartUtils.zoomToPositionWindow(lineChart)) {
                    ChartUtils.refreshMatrix(lineChart);
                }
            } else {
                ChartUtils.refreshMatrix(lineChart);
            }
        } else {
            // A segment zoom replaces any gesture view, so the gesture flag is cleared.
            needsRedraw = false;
        }
    }

    public final void buildChartDataAsync(Track track, boolean glowing, double routeDistance, float altitude) {
        // Runs on the worker executor and reads the chart's current data there to pass to the
        // builder with the snapshot values.
        ChartData currentData = lineChart.getLineData();
        AppConfig config = Aplicacion.instance.config;
        ChartData cdata = ChartUtils.buildChartData(track, currentData, -1, 512, 0, glowing, routeDistance, altitude, config.glowing, config.activeIndex, Color.BLUE, true);
        // Hands the result to the main thread, where applyChartData touches the views.
        Aplicacion.instance.runOnMainThread(() -> applyChartData(cdata));
    }

    public final void onSettingsChanged(SettingsEvent event) {
        // The settings change is ignored while container is null.
        if (this.container != null) {
            layoutChart(this.container);
        }
    }

    public final void onTimerTick(LocationEvent event) {
        long now = System.currentTimeMillis();
        // Redraw at most once every five seconds
        if (now - lastRefreshMillis <= 5000L) {
            return;
        }
        // The stamp moves even when the loop or resume check below stops the reload. Example: last
        // refresh at 0 s, ticks at 4 s and 6 s: the 4 s tick is skipped (4000 ≤ 5000), the 6 s
        // tick passes and restamps.
        lastRefreshMillis = now;
        if (!Aplicacion.instance.config.loop || !isResumed()) {
            return;
        }
        if (this.container != null) {
            layoutChart(this.container);
        }
    }

    public final void markRefreshed() {
        lastRefreshMillis = System.currentTimeMillis();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the chart itself as container; since lineChart already exists the inflate branch
        // is skipped, so this only reloads data after clearing it.
        if (requestCode == 9993 && resultCode == Activity.RESULT_OK && this.lineChart != null) {
            this.lineChart.setData(null);
            layoutChart(lineChart);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Aplicacion.instance.progressNotifier.unregister(LocationEvent.TYPE, timerListener);
        Aplicacion.instance.progressNotifier.unregister(SettingsEvent.TYPE, trackListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so these events reach the chart only while the
        // fragment is resumed.
        Aplicacion.instance.progressNotifier.register(SettingsEvent.TYPE, trackListener);
        Aplicacion.instance.progressNotifier.register(LocationEvent.TYPE, timerListener);
    }
}
