/*
 * Shows a dialog with a slope chart of the current route and five live slope readings, and keeps
 * both refreshed while it is open. showClimberDialog inflates the layout and creates three
 * FlagHolder objects and a Throttle that all later callbacks share. It registers a data listener
 * that fills the labels and, in floating mode, a location listener that rebinds the chart at most
 * once per interval. Each chart refresh takes a snapshot of the route and segment on the calling
 * thread, builds the chart data on the worker executor, then draws on the main thread. Static
 * flags allow one dialog at a time and are reset when it is dismissed.
 */
package unnamed;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.modelo.utils.SlopeSegment;
import com.obdera.oruxmapsbeta.R;

import java.lang.ref.WeakReference;

public abstract class ClimberDialog {

    /**
     * Minimum gap between location-driven redraws. Taps and button clicks also restamp
     * throttle.lastTime, so user interaction postpones the next automatic redraw by a full
     * interval.
     */
    private static final long REFRESH_INTERVAL_MS = 5000L;

    /**
     * Set after show and cleared on dismissal; while it is true, showClimberDialog returns at
     * once, and refreshChartData may dismiss the dialog on a skipped segment.
     */
    public static boolean dialogShowing = false;
    /**
     * Copy of showSegmentInfo; while it is true, refreshChartData keeps the dialog open even when
     * the current segment is skipped.
     */
    public static boolean hideSegments = false;
    /**
     * Never reset in this class, so the outside-click hint appears at most once per process.
     */
    public static boolean clickHintShown = false;

    public static void bindChartView(
            View content, boolean applyOffset, FlagHolder followFlag,
            FlagHolder updateFlag, FlagHolder windowFlag,
            Throttle throttle, CustomDialog dialog) {
        // The location listener calls this with applyOffset false, so the buttons and description
        // wired at creation are not set up again.
        setupChartView(content, applyOffset, followFlag, updateFlag, windowFlag, throttle, dialog);
    }

    public static void touchLastUpdate(Throttle throttle) {
        setCurrentTimestamp(throttle);
    }

    // --- Chart setup ---

    public static void setupChartView(
            final View content, boolean applyOffset, final FlagHolder followFlag,
            final FlagHolder updateFlag, final FlagHolder windowFlag,
            final Throttle throttle, final CustomDialog dialog) {

        // With applyOffset true (only from showClimberDialog) it wires both buttons and sets the
        // background and description once; with false it only refreshes the data.
        LineChart chart = content.findViewById(R.id.lc);
        if (applyOffset) {
            content.findViewById(R.id.bt_rf1).setOnClickListener(v ->
                    onResetClick(followFlag, windowFlag, chart, throttle, v));

            View btFollow = content.findViewById(R.id.bt_rf1_2);
            // The follow button is shown only when both the loop and floating config flags are
            // set.
            btFollow.setVisibility(
                    Aplicacion.instance.config.loop && Aplicacion.instance.config.floating ? View.VISIBLE : View.GONE);
            btFollow.setOnClickListener(v ->
                    onFollowClick(followFlag, windowFlag, chart, updateFlag, throttle, dialog, v));

            chart.setBackgroundColor(Aplicacion.instance.config.activeIndex);
            chart.getDescription().setText(
                    Aplicacion.instance.getString(R.string.rt_follow)
                            + " -- " + Aplicacion.instance.config.contentDescription + " --");
        }

        refreshChartData(chart, followFlag, updateFlag, windowFlag, throttle, dialog);
    }

    // --- Data refresh ---

    public static void refreshChartData(
            LineChart chart, FlagHolder followFlag, FlagHolder updateFlag,
            FlagHolder windowFlag, Throttle throttle, CustomDialog dialog) {

        // Route, segment, distance and altitude are read here on the calling thread and captured,
        // so the worker builds from one consistent snapshot.
        RouteTracker tracker = RouteTracker.getInstance();
        final Track route = tracker.getCurrentRoute();
        boolean loopStyle = Aplicacion.instance.config.loop;
        // When loop mode is off, distance and altitude fall back to zero.
        double distance = loopStyle ? tracker.getRouteDistance() : 0.0d;
        float altitude = loopStyle ? tracker.getAltitude() : 0.0f;
        SlopeSegment segment = tracker.getCurrentSegment();

        // Close the dialog once the current slope segment is skipped
        if (dialogShowing && !hideSegments && dialog != null
                && segment != null && segment.skip) {
            // Dismissal is posted through Aplicacion.instance, and the return skips the rebuild;
            // if posting throws, the exception is ignored and the refresh continues.
            try {
                Aplicacion.instance.post(dialog::dismiss);
                return;
            } catch (Exception ignored) {
            }
        }

        // Example: a segment with dFromStartPoint 1200 and distance 300 gives loopStart 1200 and
        // loopEnd 1500. A null or skipped segment gives 0 and 0, which the loopEnd > loopStart
        // test in drawChartLines rejects.
        final double loopEnd = (segment == null) ? 0.0
                : (segment.skip ? 0.0 : segment.dFromStartPoint + segment.distance);
        final double loopStart = (segment == null) ? 0.0
                : (segment.skip ? 0.0 : segment.dFromStartPoint);

        // The data build runs off the UI thread; prepareChartData posts the drawing back to the
        // main thread.
        Aplicacion.instance.getWorkerExecutor().execute(() ->
                prepareChartData(route, chart, loopStyle, distance, altitude,
                        updateFlag, windowFlag, throttle, loopEnd, loopStart, followFlag));
    }

    /**
     * Clears follow and window mode, so later draws take the default branch, and resets the chart
     * view right away.
     */
    public static void onResetClick(
            FlagHolder followFlag, FlagHolder windowFlag, LineChart chart,
            Throttle throttle, View v) {
        followFlag.value = false;
        windowFlag.value = false;
        ChartUtils.refreshMatrix(chart);
        setCurrentTimestamp(throttle);
    }

    /**
     * Turns follow mode on and discards any manual zoom, then redraws immediately instead of
     * waiting for the next location event.
     */
    public static void onFollowClick(
            FlagHolder followFlag, FlagHolder windowFlag, LineChart chart,
            FlagHolder updateFlag, Throttle throttle, CustomDialog dialog, View v) {
        followFlag.value = true;
        windowFlag.value = false;
        refreshChartData(chart, followFlag, updateFlag, windowFlag, throttle, dialog);
        setCurrentTimestamp(throttle);
    }

    /**
     * Runs on the main thread. Branch precedence is: zoom to the active segment, then keep a
     * manual zoom, then follow the position, then reset the view.
     */
    public static void drawChartLines(
            FlagHolder updateFlag, ChartData chartData, LineChart chart,
            FlagHolder windowFlag, Throttle throttle, double loopEnd,
            double loopStart, double distance, FlagHolder followFlag) {

        // updateFlag is set on dismissal, so data that arrives after the dialog has closed is
        // dropped here.
        if (updateFlag.value) return;

        // The style is reapplied on each draw with a new ChartTapListener bound to the same window
        // flag and throttle.
        ChartUtils.applyChartStyle(chartData, chart, Aplicacion.instance.config.activeIndex,
                false, null,
                new ChartTapListener(windowFlag, throttle), 10f);

        // Example: with loopStart 1200, loopEnd 1500 and distance 1350, the chart zooms to
        // 1200–1500 and any manual zoom is dropped. At distance 1600 this branch is skipped.
        if (loopEnd > loopStart && loopEnd >= distance && distance >= loopStart) {
            // Active slope segment: zoom to it
            windowFlag.value = false;
            ChartUtils.zoomToRange(chart, loopStart, loopEnd);
        } else if (windowFlag.value) {
            // User manually zoomed: keep current view
            chart.invalidate();
        } else if (followFlag.value) {
            // Auto-follow mode: slide window to current position
            if (!ChartUtils.zoomToPositionWindow(chart)) {
                // Used when zoomToPositionWindow reports false.
                ChartUtils.refreshMatrix(chart);
            }
        } else {
            ChartUtils.refreshMatrix(chart);
        }
    }

    public static void prepareChartData(
            Track route, LineChart chart, boolean loopStyle, double distance,
            float altitude, FlagHolder updateFlag, FlagHolder windowFlag,
            Throttle throttle, double loopEnd, double loopStart, FlagHolder followFlag) {

        // Builds from the chart's current line data and the config's glowing and activeIndex
        // values, with BLUE as one of the colours.
        ChartData chartData = ChartUtils.buildChartData(
                route, chart.getLineData(),
                -1, 512, 0,
                loopStyle, distance, altitude,
                Aplicacion.instance.config.glowing,
                Aplicacion.instance.config.activeIndex, Color.BLUE, true);

        // Drawing must happen on the main thread, so it is posted there together with the captured
        // segment bounds and flags.
        Aplicacion.instance.runOnMainThread(() ->
                drawChartLines(updateFlag, chartData, chart, windowFlag, throttle,
                        loopEnd, loopStart, distance, followFlag));
    }

    public static void onSlopeToggle(CompoundButton buttonView, boolean isChecked) {
        // Updates the in-memory config and also persists the choice through the preference editor.
        Aplicacion.instance.config.bottomVisible = isChecked;
        PreferenceStore.getEditor(Aplicacion.instance.config.placeholder)
                .putBoolean("op_au_slp", isChecked).apply();
    }

    public static void onHideWaypointsClick(
            LineChart chart, ImageButton hideWptBtn,
            ImageButton hideWptTextBtn, View v) {

        // Does nothing when the chart has no line data or no data set with that label. Otherwise
        // the icon and the enabled state of the text button follow the new visibility.
        ChartMarker wptDataSet = chart.getLineData() == null ? null
                : chart.getLineData().getDataSetByLabel("  ", false);
        if (wptDataSet != null) {
            wptDataSet.setVisible(!wptDataSet.isVisible());
            hideWptBtn.setImageResource(wptDataSet.isVisible()
                    ? R.drawable.botones_crear_wpt
                    : R.drawable.botones_hide_wpt);
            hideWptTextBtn.setEnabled(wptDataSet.isVisible());
            chart.invalidate();
        }
    }

    public static void onHideTextClick(LineChart chart, View v) {
        final ChartMarker wptDataSet = chart.getLineData() == null ? null
                : chart.getLineData().getDataSetByLabel("  ", false);
        if (wptDataSet != null) {
            // Toggles only the labels of the same data set; the points themselves stay as they
            // are.
            wptDataSet.setLabelsVisible(!wptDataSet.isLabelsVisible());
            chart.invalidate();
        }
    }

    public static void updateInfoLabels(
            TextView tvPendActual, TextView tvDistTramo, TextView tvPendMedia,
            TextView tvDistPend, TextView tvIncAlt, DataRegistry.DataField field) {

        // Each data event updates a single label, chosen by the field's kind; kinds not listed
        // leave every label unchanged.
        switch (field.kind) {
            case ESCALATOR_PENDIENTE_ACTUAL:
                tvPendActual.setText(field.toString());
                break;
            case ESCALATOR_PENDIENTE_MEDIA_TRAMO:
                tvPendMedia.setText(field.toString());
                break;
            case ESCALATOR_DISTANCIA_PENDIENTE:
                tvDistPend.setText(field.toString());
                break;
            case ESCALATOR_DISTANCIA_TRAMO:
                tvDistTramo.setText(field.toString());
                break;
            case ESCALATOR_INC_ALT_PENDIENTE:
                tvIncAlt.setText(field.toString());
                break;
        }
    }

    public static void onDialogDismissed(
            FlagHolder updateFlag, ClimberDialogListener locationListener,
            DataRegistry.DataListener dataListener, DialogInterface dialog) {

        // Resetting both statics lets the dialog be opened again; setting updateFlag stops any
        // queued draw from touching the closed dialog.
        dialogShowing = false;
        hideSegments = false;
        updateFlag.value = true;
        Aplicacion.instance.progressNotifier.unsubscribe(LocationEvent.KEY, locationListener);
        // Unregisters the same five keys that showClimberDialog registered.
        Aplicacion.instance.broadcaster.unregisterListener(dataListener,
                DataRegistry.DataKeys.ESCALATOR_PENDIENTE_ACTUAL.field,
                DataRegistry.DataKeys.ESCALATOR_PENDIENTE_MEDIA_TRAMO.field,
                DataRegistry.DataKeys.ESCALATOR_DISTANCIA_TRAMO.field,
                DataRegistry.DataKeys.ESCALATOR_DISTANCIA_PENDIENTE.field,
                DataRegistry.DataKeys.ESCALATOR_INC_ALT_PENDIENTE.field);
    }

    public static void setCurrentTimestamp(Throttle throttle) {
        throttle.lastTime = System.currentTimeMillis();
    }

    // --- Dialog entry point ---

    public static void showClimberDialog(
            final MiSherlockFragmentActivity activity, boolean showSegmentInfo) {

        if (dialogShowing) return;
        // Stored before anything else, so the first refresh already respects it.
        hideSegments = showSegmentInfo;

        final View content = View.inflate(activity, R.layout.dialog_climber, null);
        final TextView tv_pend_act = content.findViewById(R.id.tv1);
        final TextView tv_pend_media = content.findViewById(R.id.tv2);
        final TextView tv_dist_pend = content.findViewById(R.id.tv3);
        final TextView tv_dist_tramo = content.findViewById(R.id.tv5);
        final TextView tv_inc_alt = content.findViewById(R.id.tv4);
        final CheckBox cb = content.findViewById(R.id.cb);

        cb.setChecked(Aplicacion.instance.config.bottomVisible);
        cb.setOnCheckedChangeListener((v, b) -> onSlopeToggle(v, b));

        Track route = RouteTracker.getInstance().getCurrentRoute();
        // The waypoint buttons are wired only when the current route has markers; otherwise they
        // are left in their layout state.
        if (route != null && !route.getMarkers().isEmpty()) {
            final LineChart chart = content.findViewById(R.id.lc);
            final ImageButton hideWptBtn = content.findViewById(R.id.ib_hide_wpt);
            final ImageButton hideWptTextBtn = content.findViewById(R.id.ib_hide_txt);
            hideWptBtn.setVisibility(View.VISIBLE);
            hideWptTextBtn.setVisibility(View.VISIBLE);
            // The initial icon and the text button's enabled state come from config.glowing, the
            // same value that buildChartData receives.
            hideWptBtn.setImageResource(Aplicacion.instance.config.glowing
                    ? R.drawable.botones_crear_wpt
                    : R.drawable.botones_hide_wpt);
            hideWptTextBtn.setEnabled(Aplicacion.instance.config.glowing);
            hideWptBtn.setOnClickListener(v -> onHideWaypointsClick(chart, hideWptBtn, hideWptTextBtn, v));
            hideWptTextBtn.setOnClickListener(v -> onHideTextClick(chart, v));
        }

        final FlagHolder windowFlag = new FlagHolder();
        final FlagHolder updateFlag = new FlagHolder();
        // followFlag is the only flag constructed with true, so the first draws follow the
        // position until the user resets or zooms.
        final FlagHolder followFlag = new FlagHolder(true);
        final Throttle throttle = new Throttle();

        DataRegistry.DataListener dataListener = field ->
                updateInfoLabels(tv_pend_act, tv_dist_tramo, tv_pend_media,
                        tv_dist_pend, tv_inc_alt, field);

        CustomDialog.Builder builder = new CustomDialog.Builder(activity)
                .setView(content)
                .setCancelable(true);

        final ClimberDialogListener locationListener = new ClimberDialogListener(activity) {
            @Override
            public void onLocationEvent(LocationEvent loc) {
                long now = System.currentTimeMillis();
                // The throttle is restamped before the updateFlag and reference checks, so even an
                // event that draws nothing starts a new interval.
                if (now - throttle.lastTime > REFRESH_INTERVAL_MS) {
                    throttle.lastTime = now;
                    if (updateFlag.value) return;
                    final MiSherlockFragmentActivity act =
                            (MiSherlockFragmentActivity) activityRef.get();
                    final CustomDialog dlg = (CustomDialog) dialogRef.get();
                    // Returns if either weak reference has been cleared or the captured activity
                    // is paused.
                    if (dlg == null || act == null || activity.isPaused()) return;
                    bindChartView(content, false, followFlag, updateFlag, windowFlag,
                            throttle, dlg);
                }
            }
        };

        builder.setOnDismissListener(dialog ->
                onDialogDismissed(updateFlag, locationListener, dataListener, dialog));

        CustomDialog dialog = builder.create();
        // Must follow create so the listener's weak reference points at this dialog before any
        // location event reaches it.
        locationListener.setDialog(dialog);

        // Location-driven refreshes are subscribed only in floating mode; otherwise the chart is
        // drawn once here and on button clicks.
        if (Aplicacion.instance.config.floating) {
            Aplicacion.instance.progressNotifier.subscribe(LocationEvent.KEY, locationListener);
        }

        setupChartView(content, true, followFlag, updateFlag, windowFlag, throttle, dialog);
        Aplicacion.instance.broadcaster.registerListener(dataListener,
                DataRegistry.DataKeys.ESCALATOR_PENDIENTE_ACTUAL.field,
                DataRegistry.DataKeys.ESCALATOR_PENDIENTE_MEDIA_TRAMO.field,
                DataRegistry.DataKeys.ESCALATOR_DISTANCIA_TRAMO.field,
                DataRegistry.DataKeys.ESCALATOR_DISTANCIA_PENDIENTE.field,
                DataRegistry.DataKeys.ESCALATOR_INC_ALT_PENDIENTE.field);
        dialog.show();
        // Set only after show, so a reentrant call during setup is not blocked by the early
        // return.
        dialogShowing = true;

        dialog.getWindow().clearFlags(2);
        Rect visibleFrame = new Rect();
        dialog.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        // Example: a visible frame of 1080×1920 gives a dialog width of 972 and a chart height of
        // 1152; because 1152 > 972, the height becomes 972*70/100 = 680 (integer division).
        int dialogWidth = (int) ((float) visibleFrame.width() * 0.9f);
        int chartHeight = (int) ((float) visibleFrame.height() * 0.6f);

        if (chartHeight > dialogWidth) {
            chartHeight = dialogWidth * 70 / 100;
        }

        LineChart lineChart = content.findViewById(R.id.lc);
        FrameLayout.LayoutParams chartParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, chartHeight);
        lineChart.setLayoutParams(chartParams);

        if (!clickHintShown) {
            clickHintShown = true;
            Aplicacion.instance.showMessage(R.string.click_outside, 0, 4);
        }
    }

    // --- Inner class ---

    public abstract static class ClimberDialogListener implements LocationListener2 {
        /**
         * Held through a WeakReference, so the listener does not keep the activity reachable;
         * get() can return null.
         */
        public final WeakReference activityRef;
        /**
         * Null until setDialog is called.
         */
        public WeakReference dialogRef;

        public ClimberDialogListener(MiSherlockFragmentActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        public void setDialog(CustomDialog dialog) {
            this.dialogRef = new WeakReference<CustomDialog>(dialog);
        }
    }
}
