/*
 * Shows a track's slope segments as a list next to a map and lets the user rebuild, filter, join,
 * split, rename and skip them before saving. loadItems picks the track, and loadSegments builds or
 * reuses its segments on aplicacion.mainExecutor. copySegments then fills the view model, the list
 * shows one row per segment with a lazily built profile chart, and the SegmentsOverlay draws the
 * same segments on the map. Every edit changes the two parallel view-model lists, refreshes the
 * list and overlay, and sets modified. Accepting writes the segments back into the track and saves
 * it to the database or re-exports its GPX file.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.GsonBuilder;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MapViewport;
import com.obdera.oruxmaps.misviews.SplitView;
import com.obdera.oruxmaps.modelo.utils.SlopeSegment;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import unnamed.AlertDialogBuilder;
import unnamed.AppEvent;
import unnamed.AppEventListener;
import unnamed.ChartDialog;
import unnamed.ChartUtils;
import unnamed.CustomDialog;
import unnamed.DrawableUtils;
import unnamed.GpxExporter;
import unnamed.ListUtil;
import unnamed.MapNameResolver;
import unnamed.MapSource;
import unnamed.OptionsDialogMenu;
import unnamed.PolylineShape;
import unnamed.PreferenceStore;
import unnamed.Rounding;
import unnamed.RouteTracker;
import unnamed.SegmentsOverlay;
import unnamed.ListUtil;
import unnamed.SlopeChartBuilder;
import unnamed.SlopeColors;
import unnamed.SlopeSegmenter;
import unnamed.Track;
import unnamed.TrackDbHelper;
import unnamed.TrackLogger;
import unnamed.TrackPoint;
import androidx.lifecycle.ViewModel;
import androidx.core.view.WindowInsetsCompat;
import unnamed.ChartData;

public class ActivityEscalatorSegments extends ActivityGenericList implements MapController.PanListener {

    /**
     * True once the working segments differ from what was loaded or generated. Cancel and back
     * then ask for confirmation before discarding, and accept offers to save.
     */
    public boolean modified;
    /**
     * Background for the selected row's main area; other rows get a transparent one.
     */
    public int highlightColor;
    public MapController mapController;

    /**
     * Minimum segment distance in internal distance units, read from preference "min_dist_slp"
     * (default 500) and shown divided back into display units in the defaults dialog.
     */
    public double minSlopeDistance;
    /**
     * Minimum slope as a fraction, not a percent: the default 0.03 is shown as 3 after multiplying
     * by 100 and converting to the configured slope unit.
     */
    public float minSlopePercent;
    /**
     * Set while a split confirmation is showing and cleared when that dialog is dismissed, so
     * repeated taps on the chart do not stack several dialogs.
     */
    public boolean splitPending;
    /**
     * Kept so loadItems can hide the editing items when the menu was built before the track turned
     * out to be read-only.
     */
    public Menu menu;

    public SegmentViewModel viewModel;
    /**
     * Row index of the segment selected on the map, or -1 for none; reset to -1 whenever the list
     * is rebuilt, because old indices no longer match.
     */
    public int selectedIndex = -1;

    /**
     * Map overlay that draws the segments; it is given the full segment list after every change so
     * the map matches the list.
     */
    public final SegmentsOverlay profileView = new SegmentsOverlay();

    /**
     * Held in a field so onPause unregisters the same listener object that onResume registered. A
     * fresh method reference would be a different object.
     */
    public final AppEventListener eventListener = this::refreshMap;

    /**
     * Row views for one segment; they are looked up once per inflated row and reused when the row
     * is rebound.
     */
    public static class SegmentViewHolder extends ActivityGenericList.ItemViewHolder {
        public TextView tvName;
        public TextView tvCreated;
        public TextView tvStartDistance;
        public TextView tvUpHeight;
        public TextView tvDistance;
        public TextView tvSlope;
        public CheckBox checkBox;
        public ImageView ivType;
        public LineChart chart;
        public View llMain;
        public View llSide;
        public ImageView ivAdd;
        public View ivDel;

        public SegmentViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvCreated = itemView.findViewById(R.id.tv_creada);
            tvStartDistance = itemView.findViewById(R.id.tv_dist_start);
            tvUpHeight = itemView.findViewById(R.id.tv_desnivel_up);
            tvDistance = itemView.findViewById(R.id.tv_dist);
            tvSlope = itemView.findViewById(R.id.tv_slope);
            checkBox = itemView.findViewById(R.id.cb);
            ivType = itemView.findViewById(R.id.iv_type2);
            chart = itemView.findViewById(R.id.lc);
            llMain = itemView.findViewById(R.id.ll_m);
            llSide = itemView.findViewById(R.id.ll_s);
            ivAdd = itemView.findViewById(R.id.iv_more);
            ivDel = itemView.findViewById(R.id.iv_trash);
        }
    }

    @Override
    public void onDestroy() {
        // The controller is created in onCreate, which can return early, so it may still be null
        // here.
        if (mapController != null) mapController.release();
        super.onDestroy();
    }

    /**
     * Called on REDRAW events while resumed; it only asks the map to repaint.
     */
    private void refreshMap(AppEvent pq) {
        if (mapController != null) {
            mapController.invalidateMap();
        }
    }

    /**
     * Lives across configuration changes. segments and segmentItems are kept parallel: item i
     * always wraps segments.get(i), and every edit below rebuilds or inserts into both together.
     * editable is false for the track that is being logged right now.
     */
    public static class SegmentViewModel extends ViewModel {
        public Track track;
        public List<SlopeSegment> segments;
        public List<SegmentItem> segmentItems;
        public boolean drawFlag = true;
        public boolean editable = true;
    }

    /**
     * Per-row UI state around one segment: checked marks it for joining, chartData caches the
     * built row chart, and chartLoading stops a second build from starting while one is in flight.
     */
    public static class SegmentItem {
        public final SlopeSegment segment;
        public boolean checked;
        public ChartData chartData;
        public boolean chartLoading;

        public SegmentItem(SlopeSegment segment) {
            this.segment = segment;
        }
    }

    @Override
    public boolean onPanStart(float x, float y) {
        return false;
    }

    @Override
    public void onPanMove(float x, float y) {
    }

    @Override
    public boolean onPanEnd(float x, float y) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 comes from openMapSelector; result code 99 with a "mapaName" extra means
        // a map was picked. The new map opens at its middle level index (levels.length / 2) at the
        // controller's last location.
        if (requestCode == 3 && data != null && resultCode == 99) {
            var mapName = data.getStringExtra("mapaName");
            if (mapName == null) return;
            var loc = mapController.getLastLocation();
            var mapSource = aplicacion.dataStore.getMapByName(mapName);
            if (mapSource != null)
                mapController.setMapSource(mapSource, mapSource.levels.length / 2, 1f, false, false, loc, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view model is fetched before anything else, because the list callbacks further down
        // read it.
        viewModel = new ViewModelProvider(this).get(SegmentViewModel.class);
        super.onCreateCompat(savedInstanceState, Aplicacion.instance.config.themeId);
        if (finishIfAppNotStarted()) return;
        setSupportActionBar(findViewById(R.id.toolbar));
        setActionBarNoBack(getTitleText());
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        highlightColor = getResources().getColor(R.color.gray_rl);

        var mapViewport = (MapViewport) findViewById(R.id.mapaview);
        var mapViewportOld = (MapViewport) findViewById(R.id.mapaview_old);
        mapController = new MapController(mapViewport, mapViewportOld, findViewById(R.id.mapViewHolder));
        var splitView = (SplitView) findViewById(R.id.split_view);
        // After the split between map and list is resized, the map is recentred on its last
        // location.
        splitView.setOnResizeFinalizeListener(this::centerOnCurrentLocation);
        // The overlay is added and set to draw now. It receives segments only later, when they are
        // loaded.
        mapController.addItem(profileView);
        profileView.setDrawing(true);

        showTrackMap();
        var prf = PreferenceStore.getPreferences(Aplicacion.instance.config.profile);
        minSlopeDistance = prf.getFloat("min_dist_slp", 500);
        minSlopePercent = prf.getFloat("min_slp_seg", 0.03f);
        // Posted so the initial zoom runs after onCreate has returned; zoomToSegments checks
        // paused again when it runs.
        aplicacion.post(this::zoomToSegments);
    }

    private void zoomToSegments() {
        if (paused) return;
        // The overlay is bound to the controller's current recorder and map mode before zooming,
        // so it draws in the same frame as the map.
        profileView.setMap(mapController.getRecorder(), mapController.getMapMode());
        if (viewModel.track != null && viewModel.track.getFirstPoint() != null) {
            var bounds = viewModel.track.computeBounds(false);
            // Bounds use the order minimum latitude, maximum latitude, minimum longitude, maximum
            // longitude. A zero-size or inverted box, such as a single point, is not zoomed to.
            if (bounds[0] < bounds[1] && bounds[2] < bounds[3]) {
                mapController.zoomToBounds(bounds[0], bounds[1], bounds[2], bounds[3], true);
            }
        }
        mapController.invalidateMap();
    }

    private void showTrackMap() {
        var map = findTrackMap();
        var recorder = mapController.getRecorder();
        var cal = new Location("");
        // getDefaultPosition fills cal with the map's default location and returns the mode to
        // open with. Both are replaced by the controller's last location and mode when a recorder
        // is present.
        int mapMode = map.getDefaultPosition(cal);
        if (recorder != null) {
            cal = mapController.getLastLocation();
            mapMode = mapController.getMapMode();
        }
        mapController.setMapSource(map, mapMode, 1f, false, false, cal, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapController != null) mapController.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapController != null) mapController.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapController != null) mapController.saveState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Aplicacion.instance.progressNotifier.register(AppEvent.REDRAW, eventListener);
        if (mapController != null) mapController.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Aplicacion.instance.progressNotifier.unregister(AppEvent.REDRAW, eventListener);
        if (mapController != null) mapController.pause();
    }

    @Override
    public void onTrimMemory(int level) {
        // Only the UI-hidden level triggers a map view refresh; other trim levels go straight to
        // the base class.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            mapController.refreshView();
        }
        super.onTrimMemory(level);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.scalator_segments);
    }

    @Override
    public int getActivityLayoutId() {
        return R.layout.activity_segments_climber;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids used here are handled in onOptionsItemSelected: 1 cancel, 2 accept, 3 help, 4 join,
        // 5 reset, 7 filter defaults. Help, cancel and accept are always shown.
        menu.add(0, 3, 0, "").setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ayuda, aplicacion.config.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Editing items are left out for a read-only track. viewModel can be null only if the menu
        // is built before onCreate has set it.
        if (viewModel == null || viewModel.editable) {
            menu.add(0, 4, 0, "").setTitle(R.string.join_segs).setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_bar_unir_xhdpi, aplicacion.config.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 7, 0, "").setTitle(R.string.filter_segments2).setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_filtrar, aplicacion.config.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 5, 0, "").setTitle(R.string.reset_list).setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_refresh, aplicacion.config.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        menu.add(0, 1, 0, R.string.cancel).setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ko, aplicacion.config.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 0, R.string.aceptar).setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ok, aplicacion.config.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back behaves like the cancel item: confirm only when there are unsaved changes.
            if (modified) {
                confirmExit();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case 1:
                if (modified) {
                    confirmExit();
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                return false;
            case 2:
                // Accept with no changes finishes as cancelled, because there is nothing to save.
                // With changes, the dialog decides between saving and discarding.
                if (modified) {
                    confirmDiscardChanges();
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                return false;
            case 3:
                new AlertDialogBuilder.Builder(this)
                        .setTitle(R.string.qa_orux_help)
                        .setMessage(R.string.info_escalator_segs)
                        .setPositiveButton(R.string.ok, null)
                        .create().show();
                return false;
            case 4:
                joinSegments();
                return false;
            case 5:
                // Reset forces a rebuild from the track instead of reusing its stored segments,
                // and so counts as a modification.
                loadSegments(true);
                return false;
            case 6:
                showJoinDistanceDialog();
                return false;
            case 7:
                showDefaultsDialog();
                return false;
        }
        return false;
    }

    public final void showJoinDistanceDialog() {
        var view = View.inflate(this, R.layout.et_distance, null);
        var tv = (TextView) view.findViewById(R.id.tv);
        tv.setText(getString(R.string.intro_dist_small, aplicacion.config.distanceUnitLabel));
        new CustomDialog.Builder(this).setTitle(R.string.join_small).setView(view)
                .setPositiveButton(R.string.ok, (d, w) -> {
                    var et = (EditText) view.findViewById(R.id.et);
                    double val = 0;
                    try {
                        // The entered value is in display units; dividing by distanceFactor gives
                        // internal units. A non-numeric entry leaves val at 0, and the dialog then
                        // changes nothing.
                        val = Double.parseDouble(et.getText().toString()) / aplicacion.config.distanceFactor;
                    } catch (Exception ignored) {
                    }
                    if (val > 0) {
                        modified = true;
                        // The minimum slope passed is -Float.MAX_VALUE, so only the distance
                        // threshold can remove segments here.
                        SlopeSegmenter.removeShortSegments(viewModel.segments, val, -Float.MAX_VALUE, false);
                        // Both parallel lists are rebuilt, which drops every checkbox state and
                        // cached chart.
                        viewModel.segmentItems = new ArrayList<>(viewModel.segments.size());
                        for (var segment1 : viewModel.segments) {
                            viewModel.segmentItems.add(new SegmentItem(segment1));
                        }
                        selectedIndex = -1;
                        refreshList();
                        profileView.setSegments(viewModel.track, viewModel.segments, 
                                false, viewModel.drawFlag, false);
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();

    }

    public final void joinSegments() {
        // Joining needs at least two rows; the same toast is shown when no two adjacent rows are
        // both checked.
        if (viewModel.segmentItems.size() < 2) {
            safeToast(R.string.not_cont_segs, 3);
            return;
        }
        var itemFiltered = new ArrayList<SegmentItem>();
        var last = viewModel.segmentItems.size() - 1;

        // Walks adjacent pairs with right as the running block. For rows A✓ B✓ C D✓: A and B merge
        // into one checked item, C ends that block, and the last step adds D, giving [A+B, C, D].
        var right = viewModel.segmentItems.get(0);
        var joined = false;
        for (int i = 1; i <= last; i++) {
            var left = viewModel.segmentItems.get(i);
            if (right.checked && left.checked) {
                // join
                joined = true;
                // The left item's segment is not carried forward, so the segment list rebuilt from
                // itemFiltered no longer holds it. The fresh item has no cached chart, so its row
                // chart is rebuilt.
                SlopeSegmenter.mergeSegments(right.segment, left.segment);
                right = new SegmentItem(right.segment);
                right.checked = true;
            } else {
                // contains compares by identity, since SegmentItem does not override equals. It
                // keeps a running block from being added twice.
                if (!itemFiltered.contains(right)) itemFiltered.add(right);
                // The last row is added here when it does not join its neighbour. If it does, the
                // check after the loop adds the merged block instead.
                if (i == last) itemFiltered.add(left);
                right = left;
            }
        }
        // Adds a block that merged up to the end of the list, for example [A, B✓ C✓] gives [A,
        // B+C].
        if (!itemFiltered.contains(right)) itemFiltered.add(right);


        // update
        if (joined) {
            viewModel.segmentItems = itemFiltered;
            viewModel.segments = itemFiltered.stream().map(segmentItem -> segmentItem.segment).collect(Collectors.toList());
            selectedIndex = -1;
            refreshList();
            profileView.setSegments(viewModel.track, viewModel.segments, 
                    false, viewModel.drawFlag, false);
            modified = true;
        } else {
            safeToast(R.string.not_cont_segs, 3);
        }

    }

    @Override
    public int getItemLayoutId() {
        return R.layout.dash_item_row_escalator;
    }

    @Override
    public ItemViewHolder createViewHolder(ViewGroup parent) {
        return new SegmentViewHolder(getLayoutInflater().inflate(getItemLayoutId(), parent, false));
    }

    @Override
    public int countItems() {
        // Zero rows until segments have been loaded.
        return viewModel.segmentItems == null ? 0 : viewModel.segmentItems.size();
    }

    @Override
    public void bindItem(int position, View v, ItemViewHolder holder) {
        var item = viewModel.segmentItems.get(position);
        var sh = (SegmentViewHolder) holder;

        // The old listener is detached before setChecked, so restoring the state of a recycled row
        // cannot write into the item it used to show.
        sh.checkBox.setOnCheckedChangeListener(null);
        sh.checkBox.setChecked(item.checked);
        sh.checkBox.setOnCheckedChangeListener((b, c) -> item.checked = c);
        // The trash icon marks a skipped segment; skipped segments stay in the list.
        sh.ivDel.setVisibility(item.segment.skip ? View.VISIBLE : View.GONE);

        // Items travel through view tags so the click handlers and the async chart callback can
        // tell which item a recycled row currently shows.
        sh.llMain.setTag(item);
        sh.llSide.setTag(item);
        sh.chart.setTag(item);
        sh.ivType.setTag(item);
        var listener = (View.OnClickListener) v1 -> {
            var tag = (SegmentItem) v1.getTag();
            selectSegment(tag.segment);
        };
        sh.llMain.setOnClickListener(listener);
        sh.llSide.setOnClickListener(listener);
        sh.ivType.setOnClickListener(listener);
        sh.chart.setOnClickListener(listener);
        sh.ivAdd.setVisibility(viewModel.editable ? View.VISIBLE : View.GONE);
        // The captured position is the one at bind time; showRenameDialog uses it to refresh that
        // row.
        sh.ivAdd.setOnClickListener(v1 -> showSegmentOptions(sh, position));
        sh.llMain.setBackgroundColor(position == selectedIndex ? highlightColor : Color.TRANSPARENT);

        // An unnamed segment shows a numbered default title starting from 1 for the first row.
        sh.tvName.setText(item.segment.name != null ? item.segment.name : getString(R.string.climber_section, position + 1));

        var tmp = item.segment.dFromStartPoint * aplicacion.config.distanceFactor;
        // Values above 1 display unit get one decimal, smaller ones three, so 12.34 km shows as
        // "12.3 km" and 0.45 km as "0.450 km".
        sh.tvStartDistance.setText(String.format(Locale.getDefault(), tmp > 1 ? "%.1f %s" : "%.3f %s", tmp, aplicacion.config.distanceUnitLabel));
        tmp = item.segment.distance * aplicacion.config.distanceFactor;
        sh.tvDistance.setText(String.format(Locale.getDefault(), tmp > 1 ? "%.1f %s" : "%.3f %s", tmp, aplicacion.config.distanceUnitLabel));
        // Height gain is end minus start altitude, so a descending segment shows a negative value.
        sh.tvUpHeight.setText(String.format(Locale.getDefault(), "%.1f %s", (item.segment.altEnd - item.segment.altStart) * aplicacion.config.altitudeFactor, aplicacion.config.altitudeUnitLabel));
        // avgSlope is a fraction; multiplying by 100 gives a percent, which is converted from unit
        // 1 to the configured slope unit. The icon tint below is chosen from the same percent.
        sh.tvSlope.setText(String.format(Locale.getDefault(), "%.1f %s", Rounding.convert(1, aplicacion.config.slopeUnit, item.segment.avgSlope * 100), aplicacion.config.slopeUnitLabel));
        sh.ivType.setImageTintList(ColorStateList.valueOf(SlopeColors.colorFor(item.segment.avgSlope * 100)));
        bindChart(item, sh.chart);
        // Touches on the chart are consumed and turned into a click, so the row chart selects the
        // segment instead of handling chart gestures.
        sh.chart.setOnTouchListener((vv, mv) -> {
            listener.onClick(vv);
            return true;
        });
        v.setTag(item);
    }

    public final void bindChart(SegmentItem item, LineChart chart) {
        // A cached chart is shown at once; otherwise the chart stays invisible until the build
        // finishes.
        if (item.chartData != null) {
            chart.setVisibility(View.VISIBLE);
            chart.clear();
            configureChart(item.chartData, chart, 2);
            ChartUtils.refreshMatrix(chart);
            return;
        }
        chart.setVisibility(View.INVISIBLE);
        // One build per item at a time; rows that bind the same item meanwhile stay invisible and
        // are filled by the running build if their tag still matches.
        if (item.chartLoading) return;
        item.chartLoading = true;
        var executor = Aplicacion.instance.mainExecutor;
        executor.execute(() -> buildChartAsync(item, chart));
    }

    public final void configureChart(ChartData data, LineChart chart, float bottom) {
        // Strips legend, description and all axes so the small row chart shows only the profile
        // line. bottom is used as the extra space above and below the data.
        chart.setMaxVisibleValueCount(Integer.MAX_VALUE);
        chart.setNoDataText(getString(R.string.chart_nodata));
        chart.getDescription().setText("");
        chart.getLegend().setEnabled(false);
        chart.getXAxis().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.getAxisLeft().setEnabled(false);
        chart.getAxisLeft().setSpaceTop(bottom);
        chart.getAxisLeft().setSpaceBottom(bottom);
        chart.setData(data);
        chart.setMarker(null);
    }

    public final void buildChartAsync(SegmentItem item, LineChart chart) {
        // A segment with sub-segments is charted from those pieces; otherwise from itself alone.
        var baseSegments = item.segment.soons == null ? ListUtil.singletonList(item.segment) : item.segment.soons;
        var chartData = SlopeChartBuilder.buildChartFromSegments(baseSegments, Color.BLUE);
        Aplicacion.instance.runOnMainThread(() -> {
            // The result is dropped once the activity is closing, so a late build never touches a
            // finished screen.
            if (isFinishing() || destroyed) return;
            // The result is cached on the item even when the row has moved on, so the next bind of
            // this item shows it without rebuilding.
            item.chartData = chartData;
            item.chartLoading = false;
            // The row may have been recycled for another item while the build ran.
            if (chart.getTag() != item) return;
            chart.setVisibility(View.VISIBLE);
            chart.clear();
            configureChart(item.chartData, chart, 2);
            ChartUtils.refreshMatrix(chart);
        });
    }

    public final void showSegmentOptions(SegmentViewHolder sh, int position) {
        View dv = View.inflate(ActivityEscalatorSegments.this, R.layout.options_slope, null);
        // The popup is anchored on the row's more icon.
        OptionsDialogMenu pw = new OptionsDialogMenu(sh.itemView.findViewById(R.id.iv_more), dv, 0);

        // split
        View bt = dv.findViewById(R.id.bt_split);
        // The item is read from the row's tag, which bindItem keeps current for recycled rows.
        var item = (SegmentItem) sh.llMain.getTag();
        // Splitting is offered only for editable, non-skipped segments with at least two
        // sub-segments, since a split needs pieces on both sides of the cut.
        bt.setVisibility(viewModel.editable && !item.segment.skip && (item.segment.soons != null && item.segment.soons.size() >= 2) ? View.VISIBLE : View.GONE);
        bt.setTag(item);
        bt.setOnClickListener(v -> {
            // The split button opens a chart of the segment; choosing a point on it leads to the
            // split.
            requestChart((SegmentItem) v.getTag());
            pw.dismiss();
        });

        bt = dv.findViewById(R.id.bt_edit);
        bt.setVisibility(viewModel.editable ? View.VISIBLE : View.GONE);
        bt.setTag(item);
        bt.setOnClickListener(v -> {
            showRenameDialog((SegmentItem) v.getTag(), position);
            pw.dismiss();
        });

        TextView tv = dv.findViewById(R.id.bt_skip);
        // The same button skips or restores depending on the current state.
        tv.setText(item.segment.skip ? R.string.restore_segment2 : R.string.skip_segment);
        tv.setVisibility(viewModel.editable ? View.VISIBLE : View.GONE);
        tv.setTag(item);
        tv.setOnClickListener(v -> {
            confirmSkipSegment((SegmentItem) v.getTag());
            pw.dismiss();
        });
        pw.show();
    }

    public final void showRenameDialog(SegmentItem tag, int position) {
        var view = View.inflate(this, R.layout.et_name, null);
        ((TextInputLayout) view.findViewById(R.id.ti)).setHint(R.string.nombre);
        new CustomDialog.Builder(this).setView(view).setTitle(R.string.name_seg)
                .setPositiveButton(R.string.ok, (d, w) -> {
                    // An empty entry is stored as an empty name, not null, so the row then shows
                    // an empty title instead of the numbered default.
                    tag.segment.name = ((EditText) view.findViewById(R.id.et_value)).getText().toString();
                    itemChanged(position);
                    modified = true;
                }).setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    private void confirmExit() {
        new AlertDialogBuilder.Builder(this)
                .setStyle(3)
                .setMessage(R.string.changes_confirm2)
                .setNegativeButton(R.string.exit2, (d, ww) -> {
                    setResult(RESULT_CANCELED);
                    finish();
                })
                .setPositiveButton(R.string.continuar, null)
                .create().show();
    }

    public final void requestChart(SegmentItem tag) {
        var executor = aplicacion.mainExecutor;
        executor.execute(() -> loadChartForSegment(tag));
    }

    public final void loadChartForSegment(SegmentItem tag) {
        // Builds a fresh chart for the dialog, the same way the row chart is built, and shows it
        // on the main thread.
        var baseSegments = tag.segment.soons == null ? ListUtil.singletonList(tag.segment) : tag.segment.soons;
        var chartData = SlopeChartBuilder.buildChartFromSegments(baseSegments, Color.BLUE);
        Aplicacion.instance.runOnMainThread(() -> showChartDialog(chartData, tag));
    }

    public final void showChartDialog(ChartData data, SegmentItem tag) {
        // The dialog is not shown once the activity is closing; no chart data gives a toast
        // instead.
        if (isFinishing() || destroyed) return;
        if (data == null) {
            safeToast(R.string.om_no_data_found, 3);
            return;
        }
        var chart = new LineChart(this);
        // Selecting a value on the dialog chart starts the split flow for this item.
        ChartDialog.show(this, chart, data, 0, 512, e -> onChartValueSelected(tag, e));
    }

    public final void onChartValueSelected(SegmentItem item, Entry e) {
        if (splitPending) return;
        askSplitSegment(item, e);
    }

    public final void askSplitSegment(SegmentItem item, Entry e) {
        splitPending = true;
        new AlertDialogBuilder.Builder(this).setMessage(R.string.split_seg)
                .setPositiveButton(R.string.yes, (d, w) -> splitSegmentAt(item, e))
                .setStyle(3)
                .setOnDismissListener(a -> splitPending = false)
                .setNegativeButton(R.string.no, null)
                .create().show();
    }

    public final void splitSegmentAt(SegmentItem item, Entry e) {
        // find closest k before or equal to x
        var xDistance = e.getX() / aplicacion.config.distanceFactor;
        var soons = item.segment.soons;
        if (soons == null || xDistance == 0 || xDistance >= item.segment.distance) {
            safeToast(R.string.error, 3);
            return;
        }
        double currDistance = 0;
        int endPos;
        List<SlopeSegment> newSegments = new ArrayList<>();
        final int lastPos = soons.size() - 1;
        // Collects sub-segments until the running sum reaches the cut, then keeps the crossing
        // piece only if at most half of it lies past the cut. With pieces [100, 200, 300] and a
        // cut at 250, 300 − 250 = 50 ≤ 100 keeps the second piece. At 120, 300 − 120 = 180 > 100
        // moves it to the second half.
        for (endPos = 0; endPos <= lastPos; endPos++) {
            var soon = soons.get(endPos);
            currDistance += soon.distance;
            if (currDistance < xDistance) {
                newSegments.add(soon);
            } else {
                if (currDistance - xDistance > soon.distance / 2) {
                    endPos--;
                    currDistance = currDistance - soon.distance;
                } else {
                    // last to be included in this block
                    newSegments.add(soon);
                }
                break;
            }
        }
        // The cut must leave at least one piece on each side: rounding back to nothing in the
        // first half, or taking the last piece into it, gives the error toast.
        if (endPos < lastPos && !newSegments.isEmpty()) {
            // create new
            var secondSegments = new ArrayList<>(soons.subList(endPos + 1, soons.size()));
            var sf = secondSegments.get(0);
            var sl = secondSegments.get(secondSegments.size() - 1);
            var newSegment = new SlopeSegment();
            // currDistance holds the first half's length, so with [100, 200, 300] and a first half
            // of 300 the new segment gets 600 − 300 = 300.
            newSegment.distance = item.segment.distance - currDistance;
            newSegment.soons = secondSegments;

            newSegment.altStart = sf.altStart;
            newSegment.dFromStartPoint = sf.dFromStartPoint;
            newSegment.iSegStart = sf.iSegStart;
            newSegment.iStart = sf.iStart;

            newSegment.altEnd = sl.altEnd;
            newSegment.iSegEnd = sl.iSegEnd;
            newSegment.iEnd = sl.iEnd;

            // The slope is a fraction: 30 m gained over 300 m gives 0.1.
            newSegment.avgSlope = (float) ((newSegment.altEnd - newSegment.altStart) / newSegment.distance);
            // Extremes are taken from the two endpoints: a rising segment has its maximum at the
            // end and its minimum at the start, and a falling one the reverse.
            if (newSegment.altEnd >= newSegment.altStart) {
                newSegment.altMax = newSegment.altEnd;
                newSegment.dToMaxAltPoint = newSegment.distance;
                newSegment.altMin = newSegment.altStart;
                newSegment.iMaxAlt = newSegment.iEnd;
                newSegment.iSegMaxAlt = newSegment.iSegEnd;
                newSegment.iMinAlt = newSegment.iStart;
                newSegment.iSegMinAlt = newSegment.iSegStart;
            } else {
                newSegment.dToMinAltPoint = newSegment.distance;
                newSegment.altMax = newSegment.altStart;
                newSegment.altMin = newSegment.altEnd;
                newSegment.iMaxAlt = newSegment.iStart;
                newSegment.iSegMaxAlt = newSegment.iSegStart;
                newSegment.iMinAlt = newSegment.iEnd;
                newSegment.iSegMinAlt = newSegment.iSegEnd;
            }

            var sl2 = newSegments.get(newSegments.size() - 1);
            item.segment.soons = newSegments;

            // This leaves the first half equal to currDistance, the total minus the second half.
            item.segment.distance = item.segment.distance - newSegment.distance;
            item.segment.altEnd = sl2.altEnd;
            item.segment.iSegEnd = sl2.iSegEnd;
            item.segment.iEnd = sl2.iEnd;

            // The first half keeps its start fields and gets its new end and slope, with extremes
            // from the endpoints as above.
            item.segment.avgSlope = (float) ((item.segment.altEnd - item.segment.altStart) / item.segment.distance);
            if (item.segment.altEnd >= item.segment.altStart) {
                item.segment.altMax = item.segment.altEnd;
                item.segment.dToMaxAltPoint = item.segment.distance;
                item.segment.altMin = item.segment.altStart;
                item.segment.iMaxAlt = item.segment.iEnd;
                item.segment.iSegMaxAlt = item.segment.iSegEnd;
                item.segment.iMinAlt = item.segment.iStart;
                item.segment.iSegMinAlt = item.segment.iSegStart;
            } else {
                item.segment.dToMinAltPoint = item.segment.distance;
                item.segment.altMax = item.segment.altStart;
                item.segment.altMin = item.segment.altEnd;
                item.segment.iMaxAlt = item.segment.iStart;
                item.segment.iSegMaxAlt = item.segment.iSegStart;
                item.segment.iMinAlt = item.segment.iEnd;
                item.segment.iSegMinAlt = item.segment.iSegEnd;
            }

            // Clearing the cache and flag makes the row rebuild its chart from the shortened
            // sub-segment list.
            item.chartData = null;
            item.chartLoading = false;

            // insert right after the split segment
            var pos = viewModel.segmentItems.indexOf(item);
            // Inserting into both lists at the same index keeps them parallel.
            viewModel.segments.add(pos + 1, newSegment);
            viewModel.segmentItems.add(pos + 1, new SegmentItem(newSegment));
            selectedIndex = -1;
            refreshList();
            profileView.setSegments(viewModel.track, viewModel.segments, 
                    false, viewModel.drawFlag, false);
            modified = true;
        } else {
            safeToast(R.string.error, 3);
        }
    }

    @Override
    public int getGridColumnCount() {
        // A single column, so each segment takes a full row.
        return 1;
    }

    @Override
    public boolean mustApplyInsets() {
        return true;
    }

    @Override
    public WindowInsetsCompat setInsets(WindowInsetsCompat windowInsets) {
        // System bar and display cutout insets.
        var system = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        var display = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());

        // Use the maximum of all insets so the inner view will never be
        // obscured by other elements.
        int topInset = Math.max(system.top, display.top);
        int rightInset = Math.max(system.right, display.right);
        int leftInset = Math.max(system.left, display.left);
        int bottomInset = Math.max(system.bottom, display.bottom);
        // The app bar takes the top and side insets, and the split view takes the sides and
        // bottom. Returning CONSUMED stops child views from applying the same insets again.
        View target = findViewById(R.id.appbarlayout);
        if (target != null) {
            target.setPadding(leftInset, topInset, rightInset, 0);
        }
        target = findViewById(R.id.split_view);
        if (target != null) {
            target.setPadding(leftInset, 0, rightInset, bottomInset);
        }
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public boolean canSwipeAt(int position) {
        return false;
    }

    @Override
    public int getSwipeDirs() {
        return 0;
    }

    @Override
    public String getConfirmMessage() {
        // Confirmation text for removeItemAt, which marks the segment skipped instead of deleting
        // it.
        return getString(R.string.confirm_skip_segment);
    }

    @Override
    public void removeItemAt(int position) {
        // Rows are not removed: the segment is flagged skip and its chart cache cleared, so it
        // stays listed and the overlay redraws it as skipped.
        if (viewModel.editable && position >= 0 && position < viewModel.segmentItems.size()) {
            viewModel.segments.get(position).skip = true;
            viewModel.segmentItems.get(position).chartData = null;
            selectedIndex = -1;
            profileView.setSegments(viewModel.track, viewModel.segments, false, viewModel.drawFlag, false);
            modified = true;
        }
        itemChanged(position);
    }

    @Override
    public void loadItems(Bundle savedInstanceState) {
        if (viewModel.track == null) {
            // The track passed in is taken once, through removeExtra, and falls back to the
            // current route. Without either the screen closes.
            var track = (Track) aplicacion.removeExtra("escalator_tk");
            if (track == null) track = RouteTracker.getInstance().getCurrentRoute();
            if (track == null || finishIfAppNotStarted()) {
                finish();
                return;
            }
            viewModel.track = track;
            // the track being recorded right now cannot be edited
            if (track.trackId >= 0 && TrackLogger.getInstance().getCurrentTrack().trackId == track.trackId) {
                viewModel.editable = false;
                if (menu != null) {
                    // The menu may already exist by now; onCreateOptionsMenu handles the case
                    // where it is built later.
                    menu.findItem(7).setVisible(false);
                    menu.findItem(4).setVisible(false);
                    menu.findItem(5).setVisible(false);
                }
            }
            // The first load reuses segments stored on the track when there are any.
            loadSegments(false);
        } else {
            // After a configuration change the view model still holds the segments, so only the
            // overlay, which belongs to the new activity, needs them again.
            profileView.setSegments(viewModel.track, viewModel.segments, 
                    false, viewModel.drawFlag, false);
        }
    }

    public final void confirmSkipSegment(SegmentItem tag) {
        // Read-only tracks cannot skip or restore segments.
        if (!viewModel.editable) return;
        new AlertDialogBuilder.Builder(this)
                .setStyle(3)
                .setTitle(tag.segment.skip ? R.string.restore_segment : R.string.confirm_skip_segment)
                .setPositiveButton(R.string.ok, (d, w) -> toggleSkipSegment(tag, d, w))
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    public final void toggleSkipSegment(SegmentItem tag, DialogInterface d, int w) {
        // Toggling the flag restores a skipped segment. The row is found by identity, since the
        // position may have changed since binding.
        tag.segment.skip = !tag.segment.skip;
        tag.chartData = null;
        modified = true;
        var pos = indexOfSegment(tag.segment);
        itemChanged(pos);
        profileView.setSegments(viewModel.track, viewModel.segments, 
                false, viewModel.drawFlag, false);
    }

    public final int indexOfSegment(SlopeSegment segment) {
        for (int i = 0; i < viewModel.segmentItems.size(); i++) {
            // Compares references, so only the exact segment object in the current list matches;
            // -1 when absent.
            if (viewModel.segmentItems.get(i).segment == segment) return i;
        }
        return -1;
    }

    public final void confirmDiscardChanges() {
        new AlertDialogBuilder.Builder(this)
                .setStyle(3)
                .setMessage(R.string.confirm_changes)
                .setPositiveButton(R.string.yes, (d, w) -> saveAndFinish())
                .setNegativeButton(R.string.no, (d, w) -> {
                    setResult(RESULT_CANCELED);
                    finish();
                })
                .create().show();
    }


    public final void saveAndFinish() {
        Intent result = new Intent();

        // Storing the working list as the track's simplified points lets a later non-forced load
        // reuse these edits instead of regenerating.
        viewModel.track.setSimplifiedPoints(viewModel.segments);
        RouteTracker rt = RouteTracker.getInstance();
        rt.setSelectedRoute(viewModel.track);
        rt.getRouteLayer().select(null, -1);

        // A stored track (id >= 0) is saved to the database only when editable. The read-only
        // current track keeps the segments in memory only and tells the user so.
        if (viewModel.track.trackId >= 0) {
            if (viewModel.editable) {
                result.putExtra("updated", true);
                saveTrackAsync();
            } else {
                aplicacion.showMessage(R.string.curr_not_editable, 0, 3);
                aplicacion.showMessage(R.string.restored_slopes, 0, 2);
            }
        } else if (viewModel.track.checksum != null) {
            var f = new File(viewModel.track.checksum);
            if (f.exists() && f.getName().toLowerCase().endsWith(".gpx")) {
                exportGpxAsync(f, viewModel.track);
            }
        }
        // The activity closes right away; the database save and GPX export run on the executor
        // afterwards.
        setResult(RESULT_OK, result);
        finish();
    }

    public final void exportGpxAsync(File f, Track track) {
        var executor = aplicacion.mainExecutor;
        executor.execute(() -> exportGpx(f, track));
    }

    public static void exportGpx(File f, Track track) {
        GpxExporter.export(f.getAbsolutePath(), track, true, true);
    }

    public final void saveTrackAsync() {
        var executor = aplicacion.mainExecutor;
        executor.submit(this::persistSegments);
    }

    public final void persistSegments() {
        final var builder = new GsonBuilder();
        // Gson writes only fields marked @Expose, so just the annotated SlopeSegment fields go
        // into the JSON.
        builder.excludeFieldsWithoutExposeAnnotation();
        var fooList = builder.create();
        try {
            String json = fooList.toJson(viewModel.segments);
            // Segments are stored as JSON under the track's "slp_sgmts" extra, then the whole
            // track is saved. Any failure shows an error message and leaves the stored track as it
            // was.
            viewModel.track.getOrCreateExtras().putString("slp_sgmts", json);
            TrackDbHelper.saveTrack(viewModel.track);
        } catch (Exception ie) {
            // not saved
            Aplicacion.instance.showMessage(R.string.error, 0, 3);
        }
    }

    public final MapSource findTrackMap() {
        var resolver = new MapNameResolver();
        resolver.resolve("");
        // Picks the map by id or by name depending on the resolver, and falls back to the default
        // map when the lookup finds nothing.
        if (resolver.usePrimary) {
            var mapa = aplicacion.dataStore.getMap(resolver.primaryMap);
            if (mapa == null) mapa = aplicacion.dataStore.getDefaultMap();
            return mapa;
        } else {
            var mapa = aplicacion.dataStore.findMap(resolver.secondaryMap);
            if (mapa == null) mapa = aplicacion.dataStore.getDefaultMap();
            return mapa;
        }
    }


    public final void selectSegment(SlopeSegment item) {
        var oldSelectedPos = selectedIndex;
        selectedIndex = indexOfSegment(item);
        profileView.setSelectedSegment(selectedIndex);
        // The box starts inverted (min 90, max −90, and so on) so the first point sets every edge.
        // It stays invalid when no point is read, and the zoom is then skipped.
        var bounds = new double[]{90, -90, 180, -180};
        List<PolylineShape> segments = viewModel.track.getMergedSegments(false);
        // Walks the merged polylines from the segment's first to last block, starting at iStart in
        // the first block and ending at iEnd in the last. Blocks in between are read whole.
        for (int s = item.iSegStart; s <= item.iSegEnd; s++) {
            var block = segments.get(s);
            var istart = s == item.iSegStart ? item.iStart : 0;
            var iend = s == item.iSegEnd ? item.iEnd : block.size() - 1;
            if (iend > istart) {
                try {
                    List<TrackPoint> blockChunk = block.getPoints();
                    for (int i = istart; i <= iend; i++) {
                        var point = blockChunk.get(i);
                        if (point.latitude > bounds[1]) bounds[1] = point.latitude;
                        if (point.latitude < bounds[0]) bounds[0] = point.latitude;
                        if (point.longitude > bounds[3]) bounds[3] = point.longitude;
                        if (point.longitude < bounds[2]) bounds[2] = point.longitude;
                    }
                } finally {
                    // unlockRead runs in finally, so the block's read lock is released even if
                    // reading a point throws.
                    block.unlockRead();
                }
            }
        }

        if (bounds[0] < bounds[1] && bounds[2] < bounds[3]) {
            mapController.zoomToBounds(bounds[0], bounds[1], bounds[2], bounds[3], false);
            mapController.invalidateMap();
        }
        // Both the previous and new rows are rebound so the highlight moves; rows stay untouched
        // when nothing was selected before.
        if (oldSelectedPos >= 0) itemChanged(oldSelectedPos);
        itemChanged(selectedIndex);
    }

    private void showDefaultsDialog() {
        var view = View.inflate(this, R.layout.et_two_fields, null);
        ((TextView) view.findViewById(R.id.tv)).setText(getString(R.string.set_scalator_def_sum));
        ((TextInputLayout) view.findViewById(R.id.ti1)).setHint(getString(R.string.min_dist_slope, aplicacion.config.distanceUnitLabel));
        ((TextInputLayout) view.findViewById(R.id.ti2)).setHint(getString(R.string.min_slope_segment, aplicacion.config.slopeUnitLabel));
        var et1 = (EditText) view.findViewById(R.id.et1);
        var et2 = (EditText) view.findViewById(R.id.et2);
        // Locale.US is used so the value is written with a '.' decimal point, which
        // Double.parseDouble and Float.parseFloat accept when the dialog is submitted.
        et1.setText(String.format(Locale.US, "%.2f", minSlopeDistance * aplicacion.config.distanceFactor));
        et2.setText(String.format(Locale.US, "%.2f", Rounding.convert(1, aplicacion.config.slopeUnit, minSlopePercent * 100)));

        // distance and slope
        new CustomDialog.Builder(this).setTitle(R.string.set_scalator_def).setView(view).setCancelable(true)
                .setPositiveButton(R.string.ok, (d, w) -> saveDefaultSettings(et1, et2, d, w))
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    public final void saveDefaultSettings(EditText et1, EditText et2, DialogInterface d, int w) {
        var prfe = PreferenceStore.getEditor(aplicacion.config.profile);
        try {
            var val = Double.parseDouble(et1.getText().toString()) / aplicacion.config.distanceFactor;
            boolean error = false;
            // 100 internal units is the floor. A smaller entry is raised to 100, still saved, and
            // the dialog reopens with the clamped value after a toast.
            if (val < 100) {
                val = 100;
                error = true;
                safeToast(getString(R.string.min_dist_slope_err, String.format(Locale.getDefault(), "%.2f %s", 100 * aplicacion.config.distanceFactor, aplicacion.config.distanceUnitLabel)), 3);
            }
            minSlopeDistance = val;
            prfe.putFloat("min_dist_slp", (float) val);
            prfe.apply();
            if (error) aplicacion.post(this::showDefaultsDialog);
        } catch (Exception ignored) {
            safeToast(R.string.err_val_dist, 3);
            aplicacion.post(this::showDefaultsDialog);
            return;
        }
        try {
            float val = Float.parseFloat(et2.getText().toString());
            minSlopePercent = val;
            // The entry is in the configured slope unit; converting to unit 1 and dividing by 100
            // stores a fraction, so entering 3 percent stores 0.03.
            minSlopePercent = (float) Rounding.convert(aplicacion.config.slopeUnit, 1, val) / 100.0f;
            prfe.putFloat("min_slp_seg", minSlopePercent);
            prfe.apply();
        } catch (Exception ignored) {
            safeToast(R.string.err_val_slope, 3);
            aplicacion.post(this::showDefaultsDialog);
            return;
        }
        // Both values are saved before this forced rebuild from the track, which also marks the
        // screen modified.
        loadSegments(true);
    }

    public final void loadSegments(boolean force) {
        // The progress dialog stays up until onSegmentsLoaded dismisses it on the UI thread.
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        var executor = aplicacion.mainExecutor;
        executor.execute(() -> fetchSegments(force));
    }

    public final void fetchSegments(boolean force) {
        List<SlopeSegment> extracted;
        // A forced load, or a track with no stored segments, builds them from the track; otherwise
        // the stored simplified points are reused.
        if (force || viewModel.track.getSimplifiedPoints() == null) {
            extracted = SlopeSegmenter.buildSegments(viewModel.track);
        } else {
            extracted = viewModel.track.getSimplifiedPoints();
        }
        runOnUiThread(() -> onSegmentsLoaded(force, extracted));
    }

    public final void onSegmentsLoaded(boolean force, List<SlopeSegment> extracted) {
        // A result that arrives after the screen closed is dropped without touching the UI.
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();
        if (force) {
            // A forced rebuild replaces the user's edits, so it counts as a change to be saved or
            // discarded.
            modified = true;
        }
        copySegments(extracted);
        selectedIndex = -1;
        refreshList();
        profileView.setSegments(viewModel.track, viewModel.segments, 
                false, viewModel.drawFlag, false);
    }

    public final void copySegments(List<SlopeSegment> extracted) {
        viewModel.segmentItems = new ArrayList<>(extracted.size());
        viewModel.segments = new ArrayList<>(extracted.size());
        for (var s : extracted) {
            // Each segment is cloned so field changes here act on the copies, not on the objects
            // the track returned, until saveAndFinish writes the list back.
            var sc = s.clone();
            viewModel.segments.add(sc);
            viewModel.segmentItems.add(new SegmentItem(sc));
        }
    }

    /**
     * Takes a View so it can serve directly as a click handler.
     */
    public void changeMap(View v) {
        openMapSelector();
    }

    private void openMapSelector() {
        // The selector opens only when a map is loaded. Request code 3 matches the check in
        // onActivityResult.
        if (mapController.hasMap()) {
            var intent = new Intent(this, ActivityMapSelector3.class);
            startActivityForResult(intent, 3);
        }
    }

    private void centerMapDelayed(double latitude, double longitude) {
        // Deferred by 50 ms, which lets the resize settle before scrolling.
        aplicacion.postDelayed(() -> updateMapBounds(latitude, longitude), 50);
    }

    public final void updateMapBounds(double latitude, double longitude) {
        // Skipped while paused, since the delayed call can arrive after the activity leaves the
        // foreground.
        if (paused) return;
        mapController.scrollToLatLon(latitude, longitude);
        mapController.invalidateMap();
    }

    private void centerOnCurrentLocation() {
        var loc = mapController.getLastLocation();
        centerMapDelayed(loc.getLatitude(), loc.getLongitude());
    }
}
