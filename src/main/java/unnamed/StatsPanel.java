/*
 * Drives a drawer panel with live track and route charts, six metric readouts and controls for a
 * mock GPS service. attach registers for metric updates, starts a Timer that rebuilds chart data
 * off the UI thread and posts the styling to the main thread, and binds the mock service when
 * config.compact is set. It then resets and refills the readouts. detach and pauseUpdates stop the
 * timer and end the binding. The attached flag gates both posted chart renders and the service
 * callback, so work queued before detach is dropped. userTouched and followMode decide how the
 * route chart's viewport is restored after each redraw.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.MockGpsService;
import com.obdera.oruxmaps.misviews.AllowChildInterceptTouchEventDrawerLayout;
import com.obdera.oruxmapsbeta.R;

import java.util.Timer;
import java.util.TimerTask;

public class StatsPanel implements DataRegistry.MetricListener {
    private final ActivityMap2 activity;
    private LineChart routeChart;
    private LineChart trackChart;
    /**
     * Recreated by each startUpdates; releaseTimerAndService cancels it but leaves the reference
     * set, and Timer.cancel may be repeated.
     */
    private Timer timer;
    /**
     * userTouched and followMode choose the route chart's viewport after a redraw. userTouched
     * keeps the user's zoom, followMode zooms to the position window, and with neither set the
     * view matrix is refreshed. A finished interactive gesture sets userTouched and clears
     * followMode, onShowRoute does the reverse, and onClearRoute clears both.
     */
    private boolean userTouched;
    private boolean followMode;
    /**
     * True between attach and detach; the posted chart renders and the service callback check it,
     * so views are not touched after detach.
     */
    private boolean attached;
    private TextView altitudeText;
    private TextView speedText;
    private TextView durationText;
    private TextView distanceText;
    private TextView eteText;
    private TextView distanceToTargetText;
    private View routeStatsView;
    private View trackStatsView;
    private View trackResetButton;
    private View routeResetButton;
    private View shareButton;
    private View mockView;
    private ImageView playButton;
    private TextView mockSpeedText;
    private MockGpsService mockService;
    /**
     * Set whenever bindService is called, whatever it returns, so releaseTimerAndService knows to
     * unbind.
     */
    private boolean serviceBound;
    /**
     * Keeps the service reference even while detached, but updates the speed label and play icon
     * only while attached; a paused service shows the play icon, otherwise the pause icon.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MockGpsService.LocalBinder binder = (MockGpsService.LocalBinder) service;
            mockService = binder.getService();
            if (!attached) {
                return;
            }
            mockSpeedText.setText(String.format(Aplicacion.systemLocale, mockSpeedTemplate, mockService.getSpeed()));
            playButton.setImageResource(mockService.isPaused() ? R.drawable.botones_playx : R.drawable.botones_pausex);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    public StatsPanel(ActivityMap2 activity) {
        this.activity = activity;
    }

    /**
     * The mock handlers do nothing until the service has connected; after toggling, the icon is
     * re-read from isPaused rather than inverted here.
     */
    private void onPlayPause(View v) {
        if (mockService == null) {
            return;
        }
        mockService.togglePause();
        playButton.setImageResource(mockService.isPaused() ? R.drawable.botones_playx : R.drawable.botones_pausex);
    }

    /**
     * The label is re-read from getSpeed after the change rather than computed locally.
     */
    private void onSpeedDown(View v) {
        if (mockService == null) {
            return;
        }
        mockService.decreaseSpeed();
        mockSpeedText.setText(String.format(Aplicacion.systemLocale, mockSpeedTemplate, mockService.getSpeed()));
    }

    private void onSpeedUp(View v) {
        if (mockService == null) {
            return;
        }
        mockService.increaseSpeed();
        mockSpeedText.setText(String.format(Aplicacion.systemLocale, mockSpeedTemplate, mockService.getSpeed()));
    }

    /**
     * Wired to shareButton in createView; it re-enters follow mode and zooms now instead of
     * waiting for the next redraw.
     */
    private void onShowRoute(View v) {
        ChartUtils.zoomToPositionWindow(routeChart);
        userTouched = false;
        followMode = true;
    }

    /**
     * Resets only the track chart's view matrix; the route flags are left alone.
     */
    private void onClearTrack(View v) {
        ChartUtils.refreshMatrix(trackChart);
    }

    private void onClearRoute(View v) {
        ChartUtils.refreshMatrix(routeChart);
        followMode = false;
        userTouched = false;
    }

    /**
     * %d accepts only integral arguments, so getSpeed's value must be one; a speed of 4 is shown
     * as x4.
     */
    private static final String mockSpeedTemplate = "x%d";

    /**
     * Called at the start of startUpdates so repeated calls never stack timers or bindings; purge
     * drops the cancelled task. Clearing mockService turns the mock buttons into no-ops until the
     * next connection.
     */
    private void releaseTimerAndService() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        if (serviceBound) {
            Aplicacion.instance.unbindService(serviceConnection);
            serviceBound = false;
        }
        mockService = null;
    }

    /**
     * Every readout is blanked to --- first, so a metric with no current value stays blank after
     * refreshMetrics refills the rest. Each reset button copies its stats view's visibility. The
     * share and mock controls use the same config flags as the timer's route redraw and the
     * service binding.
     */
    private void updateVisibility() {
        altitudeText.setText("---");
        speedText.setText("---");
        durationText.setText("---");
        distanceText.setText("---");
        eteText.setText("---");
        distanceToTargetText.setText("---");
        refreshMetrics();
        trackStatsView.setVisibility(TrackLogger.getInstance().getCurrentTrack().hasLocation() ? View.VISIBLE : View.GONE);
        routeStatsView.setVisibility(RouteTracker.getInstance().hasRoute() ? View.VISIBLE : View.GONE);
        trackResetButton.setVisibility(trackStatsView.getVisibility());
        routeResetButton.setVisibility(routeStatsView.getVisibility());
        shareButton.setVisibility((Aplicacion.instance.config.loop && Aplicacion.instance.config.floating) ? View.VISIBLE : View.GONE);
        mockView.setVisibility(Aplicacion.instance.config.compact ? View.VISIBLE : View.GONE);
    }

    /**
     * Restarts the timer and binding only while attached, so a call while detached does nothing.
     */
    public void resumeUpdates() {
        if (attached) {
            startUpdates();
        }
    }

    private void plotRoute(Track routePoints, RouteTracker tracker) {
        renderRouteChart(routePoints, tracker.getRouteDistance(), tracker.getAltitude(), routeChart);
    }

    /**
     * The track chart is drawn on the calling thread, while the first route draw is posted to
     * mainExecutor.
     */
    private void startUpdates() {
        TrackLogger trackLogger = TrackLogger.getInstance();
        RouteTracker routeTracker = RouteTracker.getInstance();
        releaseTimerAndService();
        timer = new Timer();
        // Periodically redraws the track and route charts
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (Aplicacion.instance.config.enlarged) {
                    renderTrackChart(trackLogger.getCurrentTrack(), trackChart);
                }
                if (Aplicacion.instance.config.loop && Aplicacion.instance.config.floating) {
                    Track routePoints = routeTracker.getCurrentRoute();
                    if (routePoints != null) {
                        renderRouteChart(routePoints, routeTracker.getRouteDistance(), routeTracker.getAltitude(), routeChart);
                    }
                }
            }
        };
        // Runs first after 5000 ms and then every 5000 ms on the Timer's own thread, so the first
        // periodic redraw comes 5 s after the immediate draw below.
        timer.schedule(task, 5000, 5000);
        // This immediate draw ignores the enlarged, loop and floating flags that gate the periodic
        // pass.
        renderTrackChart(trackLogger.getCurrentTrack(), trackChart);
        Track routePoints = routeTracker.getCurrentRoute();
        if (routePoints != null) {
            Aplicacion.instance.mainExecutor.execute(() -> plotRoute(routePoints, routeTracker));
        }
        if (Aplicacion.instance.config.compact) {
            Intent i = new Intent(Aplicacion.instance, MockGpsService.class);
            // Flags 0 omit BIND_AUTO_CREATE, so the connection completes only if MockGpsService is
            // already running.
            Aplicacion.instance.bindService(i, serviceConnection, 0);
            serviceBound = true;
        }
    }

    /**
     * Pulls current values from the broadcaster rather than waiting for the next callback. Each
     * pair is fetched only when its flag is on: floating gives altitude and speed, enlarged gives
     * duration and distance, and loop or modal gives distance to target and ETE. A null field
     * leaves its readout at ---.
     */
    private void refreshMetrics() {
        if (Aplicacion.instance.config.floating) {
            DataRegistry.DataField d = Aplicacion.instance.broadcaster.getField(DataRegistry.DataKeys.ALTITUD);
            if (d != null) {
                onMetricUpdate(d);
            }
            d = Aplicacion.instance.broadcaster.getField(DataRegistry.DataKeys.VELOCIDAD);
            if (d != null) {
                onMetricUpdate(d);
            }
        }
        if (Aplicacion.instance.config.enlarged) {
            DataRegistry.DataField d = Aplicacion.instance.broadcaster.getField(DataRegistry.DataKeys.TIEMPO_GRABANDO);
            if (d != null) {
                onMetricUpdate(d);
            }
            d = Aplicacion.instance.broadcaster.getField(DataRegistry.DataKeys.DISTANCIA_RECORRIDA);
            if (d != null) {
                onMetricUpdate(d);
            }
        }
        if (Aplicacion.instance.config.loop || Aplicacion.instance.config.modal) {
            DataRegistry.DataField d = Aplicacion.instance.broadcaster.getField(DataRegistry.DataKeys.DISTANCIA_DESTINO);
            if (d != null) {
                onMetricUpdate(d);
            }
            d = Aplicacion.instance.broadcaster.getField(DataRegistry.DataKeys.ETE);
            if (d != null) {
                onMetricUpdate(d);
            }
        }
    }

    /**
     * Only charts that already have line data are styled and shown; a chart without data is left
     * unchanged.
     */
    private void styleChart(LineChart chart) {
        if (chart.getLineData() != null) {
            chart.setPinchZoom(false);
            chart.setDragEnabled(true);
            chart.setBackgroundColor(Color.TRANSPARENT);
            chart.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the timer and unbinds but keeps attached and the metric listener registration, so
     * resumeUpdates can restart.
     */
    public void pauseUpdates() {
        releaseTimerAndService();
    }

    /**
     * Treats the entry's x value as a distance along the track; a null point leaves the map where
     * it is, otherwise the map moves to p[0], p[1].
     */
    private void moveToEntry(Track track, Entry entry) {
        double[] p = track.pointAtDistance(entry.getX());
        if (p != null) {
            activity.scheduleHintHide(false);
            activity.getMapController().moveTo(p[0], p[1]);
        }
    }

    /**
     * Builds the chart data on the calling thread, which is the Timer thread for periodic redraws,
     * reusing the chart's current line data, then posts the styling to the main thread. The posted
     * block re-checks the activity and attached because it may run after detach or finish. A track
     * with no first point clears the chart at once.
     */
    private void renderRouteChart(Track track, double routeDistance, float altitude, LineChart chart) {
        if (track.getFirstPoint() == null) {
            chart.setData(null);
            return;
        }
        ChartData data = ChartUtils.buildChartData(track, chart.getLineData(), -1, 512, 0, true, routeDistance, altitude, false, -1, Color.BLUE, false);
        Aplicacion.instance.runOnMainThread(() -> {
            if (activity.destroyed || activity.isFinishing() || !attached) {
                return;
            }
            ChartUtils.applyChartStyle(data, chart, -1, false, new TrackChartListener(track), new ChartTouchListener(), 10f);
            styleChart(chart);
            if (userTouched) {
                chart.invalidate();
            } else if (followMode) {
                ChartUtils.zoomToPositionWindow(chart);
            } else {
                ChartUtils.refreshMatrix(chart);
            }
        });
    }

    /**
     * Follows renderRouteChart but always builds fresh data, attaches no gesture listener and
     * leaves the viewport flags unused.
     */
    private void renderTrackChart(Track track, LineChart chart) {
        if (track.getFirstPoint() == null) {
            chart.setData(null);
            return;
        }
        ChartData data = ChartUtils.buildChartData(track, null, -1, 8, 0, false, 0.0d, 0.0f, false, -1, Color.RED, false);
        Aplicacion.instance.runOnMainThread(() -> {
            if (activity.destroyed || activity.isFinishing() || !attached) {
                return;
            }
            ChartUtils.applyChartStyle(data, chart, -1, false, new RouteChartListener(track), null, 10f);
            styleChart(chart);
        });
    }

    /**
     * Inflating with attachToRoot true returns the container itself, so the lookups below search
     * the whole container. Each row holds two columns, where tv_up is the label and tv_down is the
     * value kept in a field.
     */
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View root;
        root = inflater.inflate(R.layout.fragment_drawer, container, true);
        routeChart = (LineChart) root.findViewById(R.id.fl_1);
        routeChart.getDescription().setText(activity.getString(R.string.rt_follow) + " -- " + Aplicacion.instance.config.contentDescription + " --");
        trackChart = (LineChart) root.findViewById(R.id.fl_2);
        trackChart.getDescription().setText(activity.getString(R.string.to_track) + " -- " + Aplicacion.instance.config.contentDescription + " --");
        routeChart.setNoDataText(Aplicacion.instance.getString(R.string.chart_nodata));
        trackChart.setNoDataText(Aplicacion.instance.getString(R.string.chart_nodata));
        View row = root.findViewById(R.id.row1);
        ((TextView) row.findViewById(R.id.col1).findViewById(R.id.tv_up)).setText(R.string.alt);
        altitudeText = row.findViewById(R.id.col1).findViewById(R.id.tv_down);
        ((TextView) row.findViewById(R.id.col2).findViewById(R.id.tv_up)).setText(R.string.dc_velocidad);
        speedText = row.findViewById(R.id.col2).findViewById(R.id.tv_down);
        row = root.findViewById(R.id.row2);
        ((TextView) row.findViewById(R.id.col1).findViewById(R.id.tv_up)).setText(R.string.om_duracion);
        durationText = row.findViewById(R.id.col1).findViewById(R.id.tv_down);
        ((TextView) row.findViewById(R.id.col2).findViewById(R.id.tv_up)).setText(R.string.dist);
        distanceText = row.findViewById(R.id.col2).findViewById(R.id.tv_down);
        row = root.findViewById(R.id.row3);
        ((TextView) row.findViewById(R.id.col1).findViewById(R.id.tv_up)).setText(R.string.dc_ete);
        eteText = row.findViewById(R.id.col1).findViewById(R.id.tv_down);
        ((TextView) row.findViewById(R.id.col2).findViewById(R.id.tv_up)).setText(R.string.dc_distanciaobjetivo);
        distanceToTargetText = row.findViewById(R.id.col2).findViewById(R.id.tv_down);
        routeStatsView = root.findViewById(R.id.nav0_route_stats);
        trackStatsView = root.findViewById(R.id.nav0_track_stats);
        mockView = root.findViewById(R.id.mock);
        mockSpeedText = root.findViewById(R.id.mockspeed);
        root.findViewById(R.id.iv_less).setOnClickListener(this::onSpeedDown);
        root.findViewById(R.id.iv_more).setOnClickListener(this::onSpeedUp);
        playButton = root.findViewById(R.id.im_play);
        playButton.setOnClickListener(this::onPlayPause);
        trackResetButton = root.findViewById(R.id.ib_re1);
        trackResetButton.setOnClickListener(this::onClearTrack);
        routeResetButton = root.findViewById(R.id.ib_re2);
        routeResetButton.setOnClickListener(this::onClearRoute);
        shareButton = root.findViewById(R.id.ib_sh2);
        shareButton.setOnClickListener(this::onShowRoute);
        return root;
    }

    /**
     * Duration and ETE are shown as prefix plus suffix rather than toString; keys not listed are
     * ignored.
     */
    @Override
    public void onMetricUpdate(DataRegistry.DataField field) {
        switch (field.key) {
            case ALTITUD:
                this.altitudeText.setText(field.toString());
                break;
            case VELOCIDAD:
                this.speedText.setText(field.toString());
                break;
            case TIEMPO_GRABANDO:
                this.durationText.setText(String.format("%s%s", field.prefix, field.suffix));
                break;
            case DISTANCIA_RECORRIDA:
                this.distanceText.setText(field.toString());
                break;
            case ETE:
                this.eteText.setText(String.format("%s%s", field.prefix, field.suffix));
                break;
            case DISTANCIA_DESTINO:
                this.distanceToTargetText.setText(field.toString());
                break;
        }
    }

    /**
     * Clears only the route chart; the null check covers calls made before createView.
     */
    public void clearChart() {
        if (routeChart != null) {
            routeChart.setData(null);
        }
    }

    /**
     * attached is cleared first so main-thread chart work already queued returns early; the same
     * six keys that attach registered are unregistered.
     */
    public void detach(AllowChildInterceptTouchEventDrawerLayout view) {
        attached = false;
        view.setInterceptTouchEventChildId(false, new View[]{null});
        Aplicacion.instance.broadcaster.unregisterListener(this, DataRegistry.DataKeys.ALTITUD.id, DataRegistry.DataKeys.VELOCIDAD.id, DataRegistry.DataKeys.DISTANCIA_DESTINO.id, DataRegistry.DataKeys.ETE.id, DataRegistry.DataKeys.DISTANCIA_RECORRIDA.id, DataRegistry.DataKeys.TIEMPO_GRABANDO.id);
        releaseTimerAndService();
    }

    /**
     * attached must be true before startUpdates, or its first posted redraws would be discarded;
     * updateVisibility runs last so refreshMetrics refills the readouts it resets.
     */
    public void attach(AllowChildInterceptTouchEventDrawerLayout nav) {
        attached = true;
        nav.setInterceptTouchEventChildId(true, nav.findViewById(R.id.fl_1), nav.findViewById(R.id.fl_2));
        Aplicacion.instance.broadcaster.registerListener(this, DataRegistry.DataKeys.ALTITUD.id, DataRegistry.DataKeys.VELOCIDAD.id, DataRegistry.DataKeys.DISTANCIA_DESTINO.id, DataRegistry.DataKeys.ETE.id, DataRegistry.DataKeys.DISTANCIA_RECORRIDA.id, DataRegistry.DataKeys.TIEMPO_GRABANDO.id);
        startUpdates();
        updateVisibility();
    }

    /**
     * Both selection listeners move the map to the point under the selected entry; the route chart
     * gets this one and the track chart gets RouteChartListener.
     */
    private class TrackChartListener implements ChartValueSelectedListener {
        private final Track track;

        private TrackChartListener(Track track) {
            this.track = track;
        }

        @Override
        public void onValueSelected(Entry entry, Highlight highlight) {
            moveToEntry(track, entry);
        }

        @Override
        public void onNothingSelected() {
        }
    }

    private class RouteChartListener implements ChartValueSelectedListener {
        private final Track track;

        private RouteChartListener(Track track) {
            this.track = track;
        }

        @Override
        public void onValueSelected(Entry entry, Highlight highlight) {
            moveToEntry(track, entry);
        }

        @Override
        public void onNothingSelected() {
        }
    }

    /**
     * After any gesture that isInteractiveGesture accepts, the route chart counts as
     * user-controlled, so later redraws keep the user's zoom instead of following.
     */
    private class ChartTouchListener extends ChartUtils.ChartGestureAdapter {
        @Override
        public void onChartGestureEnd(MotionEvent event, unnamed.ChartTouchListener.ChartTouchMode lastPerformedGesture) {
            if (isInteractiveGesture(lastPerformedGesture)) {
                userTouched = true;
                followMode = false;
            }
        }
    }
}
