/*
 * Shows the stored waypoints as a selectable grid list that is loaded on a worker thread, then
 * filtered, sorted and bound to a RecyclerView adapter. setupContent starts the load, and the
 * task's onLoaded fills allWaypoints, derives displayedList through the folder, distance and track
 * filters, sorts it and sets ready. Until ready is set, menu actions and dialogs are ignored.
 * allWaypoints is the master list, and displayedList is the view of it that the adapter, the
 * selection helpers and the title count read; several edits change allWaypoints and rebuild
 * displayedList through the folder filter and a sort. Deletion, altitude correction and
 * single-waypoint reloads run off the UI thread and post their results back to it.
 */
package com.obdera.oruxmaps.actividades;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import unnamed.AlertDialog2;
import unnamed.AppFonts;
import unnamed.AlertDialogBuilder;
import unnamed.CustomDialog;
import unnamed.DrawableUtils;
import unnamed.TrackRepository;
import unnamed.ChoiceDialog;
import unnamed.AppConfig;
import unnamed.WidgetStyle;
import unnamed.WptFilterUtils;
import unnamed.TrackDbHelper;
import unnamed.MessageDialog;
import unnamed.PreferenceStore;
import unnamed.GeocodeTask;
import unnamed.ChoiceDialog2;
import unnamed.ThreadSchedulers;
import unnamed.Track;
import unnamed.TrackNameCache;
import unnamed.GeoUtils;
import unnamed.BuildFlags;
import unnamed.Disposable;
import unnamed.DistanceFormatter;
import unnamed.MapOverlayItem;
import unnamed.MainScheduler;
import unnamed.StringUtils2;
import unnamed.MapInfo;

@SuppressLint("NotifyDataSetChanged")
public class ActivityWaypoints extends ActivityWaypointsBase {
    /**
     * Filtered and sorted view of allWaypoints that the adapter binds. It is replaced rather than
     * mutated by most filters, so the adapter always reads the current field.
     */
    public ArrayList displayedList = new ArrayList();
    /**
     * Master list of every loaded WaypointItem. It is only cleared and refilled in place because
     * it is final.
     */
    public final ArrayList allWaypoints = new ArrayList();
    /**
     * Track metadata from the last load; it is passed to the filter dialog and cleared in
     * onDestroy.
     */
    public ArrayList loadedList;
    public WaypointAdapter adapter;
    public int sortMode;
    public boolean sortReversed;
    /**
     * False while a load is running. onMenuAction, showDialogById and addWaypoints return early
     * until onLoaded sets it to true.
     */
    public boolean ready;
    /**
     * Current background loader, kept so that leaving the screen or onDestroy can cancel it.
     */
    public GeocodeTask loadTask;
    // Drag up/down to reorder, swipe left/right to delete
    public final ItemTouchHelper.SimpleCallback callbackItemTouch = new ItemTouchHelper.SimpleCallback(3, 12) {
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The swipe direction is handed on as the second argument, and the row is only removed
            // if the dialog is confirmed.
            adapter.showDeleteDialog(viewHolder, direction);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // The touch helper keeps tracking the drag only when true is returned, so every move
            // is accepted, including the one that onItemMove uses just to collapse the grid.
            adapter.onItemMove(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
            return true;
        }
    };

    public static int compareByName(WaypointItem a, WaypointItem b) {
        // Case-insensitive title order; this is mode 0 in sortWaypoints.
        return a.waypoint.getTitle().compareToIgnoreCase(b.waypoint.getTitle());
    }

    public static int compareByDateDesc(WaypointItem a, WaypointItem b) {
        // The arguments are swapped, so larger dateMillis values, the newest items, come first.
        // For example, 200 sorts before 100.
        return Long.compare(b.dateMillis, a.dateMillis);
    }

    public static int compareByTypeName(WaypointItem a, WaypointItem b) {
        // Orders by the type label that createItem or onWaypointLoaded filled in.
        return a.type.compareToIgnoreCase(b.type);
    }

    public static int compareById(WaypointItem a, WaypointItem b) {
        // Orders by the waypoint's sourceId, not by trackId.
        return Long.compare(a.waypoint.sourceId, b.waypoint.sourceId);
    }

    public static int compareByDistance(WaypointItem a, WaypointItem b) {
        // Orders by the distance cached on each item, nearest first.
        return Double.compare(a.distance, b.distance);
    }

    /**
     * Sorts displayedList in place for mode 0 to 4, then reverses it if requested, so reversed
     * mode 1 yields oldest first. Any other mode keeps the current order but is still stored and
     * may be reversed.
     */
    private void sortWaypoints(int mode, boolean reversed) {
        Comparator<WaypointItem> cmp = null;
        switch (mode) {
            case 0:
                cmp = ActivityWaypoints::compareByName;
                break;
            case 1:
                cmp = ActivityWaypoints::compareByDateDesc;
                break;
            case 2:
                cmp = ActivityWaypoints::compareByTypeName;
                break;
            case 3:
                cmp = ActivityWaypoints::compareById;
                break;
            case 4:
                cmp = ActivityWaypoints::compareByDistance;
        }

        if (cmp != null) displayedList.sort(cmp);
        if (reversed) Collections.reverse(displayedList);
        // The choice is persisted only in the unrestricted view. A distance-limited view sorts by
        // distance without overwriting the user's saved preference.
        if (maxDistance == Double.MAX_VALUE) {
            PreferenceStore.getDefaultPreferences().edit().putBoolean("_wpssm_i", reversed).putInt("_wptsortmode", mode).apply();
        }
        sortReversed = reversed;
        sortMode = mode;
        refreshList();
    }

    /**
     * Keeps items whose waypoint name equals the folder key. A null type or source returns the
     * same list object, and "---" returns a copy of all items.
     */
    private ArrayList filterByType(ArrayList source, String type) {
        if (type == null || source == null) return source;
        ArrayList result = new ArrayList();
        if ("---".equals(type)) return new ArrayList(source);
        for (WaypointItem wp : (ArrayList<WaypointItem>) source) {
            if (type.equals(wp.waypoint.name)) result.add(wp);
        }
        return result;
    }

    /**
     * Case-insensitive substring match on the title using the app locale. For example, "pe"
     * matches "Peak" and "Chapel".
     */
    private ArrayList filterByName(ArrayList source, String query) {
        Locale locale = Aplicacion.currentLocale;
        if (query == null || source == null) return source;
        ArrayList result = new ArrayList();
        String lower = query.toLowerCase(locale);
        for (WaypointItem wp : (ArrayList<WaypointItem>) source) {
            if (wp.waypoint.getTitle().toLowerCase(locale).contains(lower)) result.add(wp);
        }
        return result;
    }

    /**
     * The range is half-open: an item at exactly high is dropped, and one at exactly low is kept.
     */
    public final ArrayList filterByDistance(ArrayList source, double low, double high) {
        ArrayList result = new ArrayList();
        for (WaypointItem wp : (ArrayList<WaypointItem>) source) {
            if (wp.distance >= low && wp.distance < high) result.add(wp);
        }
        return result;
    }

    /**
     * A trackId of -1 means no restriction and returns the source list itself. Otherwise an item
     * matches on its sourceId or on any entry of its pointIds.
     */
    public final ArrayList filterByTrackId(ArrayList source, long trackId) {
        if (trackId == -1L) return source;
        ArrayList result = new ArrayList<>();
        for (WaypointItem wp : (ArrayList<WaypointItem>) source) {
            if (trackId == wp.waypoint.sourceId) {
                result.add(wp);
                continue;
            }
            // Each item is added at most once: the continue above and the break below stop it from
            // being added twice.
            for (long refId : wp.waypoint.pointIds) {
                if (refId == trackId) {
                    result.add(wp);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public boolean isInRoute(long id) {
        return false;
    }

    @Override
    public void addWaypoints(ArrayList added) {
        if (!ready || destroyed || isFinishing()) return;
        allWaypoints.addAll(0, added);
        aplicacion.showMessage(R.string.msg_wpts_ok, 0, 1);
        displayedList = new ArrayList(allWaypoints);
        displayedList = filterByType(allWaypoints, folderName);
        sortWaypoints(sortMode, sortReversed);
        refreshList();
    }

    /**
     * Returns the checked WaypointItem wrappers. Only items in displayedList count, so checked
     * items hidden by a filter are skipped.
     */
    public ArrayList getSelectedItems() {
        ArrayList list = new ArrayList();
        for (WaypointItem item : (ArrayList<WaypointItem>) displayedList) {
            if (item.selected) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Stores the "wpt_lar" flag that onLoaded checks, so the slow-load dialog 122 is not shown
     * again.
     */
    public final void disableLargeWarning() {
        AppConfig s = aplicacion.config;
        s.xLocked = true;
        PreferenceStore.getPreferences(s.placeholder).edit().putBoolean("wpt_lar", true).apply();
    }

    /**
     * Altitude correction changed the stored waypoints, so the progress view is shown again and
     * setupContent reloads everything from scratch.
     */
    public final void onAltitudeDone(Track result) {
        safeToast(R.string.altitude_ok, 1);
        dismissProgressDialog();
        progressContainer.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        setupContent(null);
    }

    public final void onAltitudeError(Throwable throwable) {
        dismissProgressDialog();
        safeToast(R.string.err_altitude, 3);
    }

    @Override
    public void onWptCreated(Intent intent) {
        // Ignored before the first load finishes or without an intent. A missing "wpt_id" extra
        // reads as -1 and is rejected by the next check.
        if (!ready || displayedList == null || intent == null) return;
        long id = intent.getLongExtra("wpt_id", -1L);
        if (id < 0L) return;
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        // The repository lookup runs on the worker executor. onWaypointLoaded then gets the result
        // on the UI thread.
        aplicacion.getWorkerExecutor().execute(() -> loadWaypointById(id));
    }

    public final void loadWaypointById(long id) {
        MapOverlayItem item = TrackRepository.findTrack(id, false);
        runOnUiThread(() -> onWaypointLoaded(item));
    }

    /**
     * Replaces the wrapped waypoint of the first item with the same trackId and recomputes its
     * distance and type. If nothing matches, the lists are left unchanged and only refreshed.
     */
    public final void onWaypointLoaded(MapOverlayItem item) {
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();
        if (item == null) return;

        for (WaypointItem entry : (ArrayList<WaypointItem>) allWaypoints) {
            if (entry.waypoint.trackId == item.trackId) {
                entry.waypoint = item;
                // A latitude or longitude of exactly 0.0 is treated as having no reference
                // position. The text is blanked, but the numeric distance keeps its old value.
                if (lat != 0.0 && lon != 0.0) {
                    double dist = GeoUtils.distance(lat, lon, item.latitude, item.longitude);
                    entry.distanceText = DistanceFormatter.format(dist);
                    entry.distance = dist;
                } else entry.distanceText = "";
                entry.type = MapOverlayItem.getTypeTable().getType(item.zoomLevel).name;
                // Ensures the type is never null, because compareByTypeName calls
                // compareToIgnoreCase on it.
                if (entry.type == null) entry.type = "";
                break;
            }
        }
        refreshList();
    }

    /**
     * Returns the waypoint objects of checked items whose zoomLevel is 91; other checked items are
     * skipped.
     */
    public ArrayList getSelectedTracks() {
        ArrayList result = new ArrayList();
        for (WaypointItem item : (ArrayList<WaypointItem>) displayedList) {
            if (item.selected && item.waypoint.zoomLevel == 91) {
                result.add(item.waypoint);
            }
        }
        return result;
    }

    /**
     * Collects trackIds of checked visible items, in display order, for the finish actions and the
     * mass-edit screen.
     */
    public ArrayList getSelectedIds() {
        ArrayList result = new ArrayList();
        for (WaypointItem item : (ArrayList<WaypointItem>) displayedList) {
            if (item.selected) {
                result.add(item.waypoint.trackId);
            }
        }
        return result;
    }

    /**
     * Shows a "nothing selected" message as a side effect when it returns false, so callers can
     * just skip the action.
     */
    public boolean hasSelection() {
        for (WaypointItem item : (ArrayList<WaypointItem>) displayedList) {
            if (item.selected) {
                return true;
            }
        }
        aplicacion.showMessage(R.string.nada_selec, 1, 2);
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_waypoints2_list;
    }

    /**
     * Restores the folder saved under "_w" and shows its label cut to 16 characters with an
     * ellipsis, then starts a full reload.
     */
    public void setupFolderTitle() {
        folderName = StringUtils2.loadFolder("_w");
        if (folderButton != null) {
            folderButton.setText(StringUtils.abbreviate(StringUtils2.getFolderLabel(folderName), "…", 16));
        }
        setupContent(null);
    }

    @Override
    public void setupContent(Bundle restoredState) {
        adapter = new WaypointAdapter(getLayoutInflater());
        recyclerView.setAdapter(adapter);
        // The column count comes from resources, so it can vary by screen. onItemMove may later
        // lower it to 1.
        gridColumns = getResources().getInteger(R.integer.grid_column_count);
        layoutManager = new GridLayoutManager(this, gridColumns);
        recyclerView.setLayoutManager(layoutManager);
        new ItemTouchHelper(callbackItemTouch).attachToRecyclerView(recyclerView);
        ready = false;

        loadTask = new GeocodeTask() {
            // Loads the waypoints and the track names off the UI thread
            @Override
            public void run() {
                List tracks = new ArrayList();
                TrackNameCache cache = new TrackNameCache();
                aplicacion.waitForStartup();
                if (cancelled) return;
                long startTime = System.currentTimeMillis();
                // Choosing the source: a trackId of 0 or more lists that track's markers, a poiIds
                // array lists those ids, and otherwise all waypoints are fetched.
                if (trackId > -1L) {
                    Track seqTrack = TrackDbHelper.loadTrack(trackId, false, true, false);
                    if (seqTrack != null) tracks = seqTrack.getMarkers();
                } else if (poiIds != null) {
                    ArrayList ids = new ArrayList();
                    for (long id : poiIds) {
                        ids.add(id);
                    }
                    tracks = TrackRepository.findTracks(ids, false);
                } else {
                    tracks = TrackRepository.findTracksByCategory(-1, true);
                }
                // cancelled is checked after each slow step, so a cancelled load stops without
                // posting anything to the UI.
                if (cancelled) return;

                // Metadata of every track fills the cache that maps trackId to base name;
                // createItem uses it for each item's track name.
                ArrayList metas = TrackDbHelper.loadAllTracks(false, false);
                if (cancelled) return;
                for (Track meta : (ArrayList<Track>) metas) {
                    cache.put(meta.trackId, meta.getBaseName());
                }
                ArrayList wpList = new ArrayList(tracks.size());
                if (!tracks.isEmpty()) {
                    for (MapOverlayItem marker : (List<MapOverlayItem>) tracks) {
                        wpList.add(createItem(marker, cache));
                        if (cancelled) return;
                    }
                }
                // The wrappers are reversed once here, before any filter or sort runs.
                Collections.reverse(wpList);
                // A load over 12 seconds triggers the large list warning
                boolean slowLoad = System.currentTimeMillis() - startTime > 12000L;
                runOnUiThread(() -> onLoaded(metas, cache, wpList, restoredState, slowLoad));
            }

            // Runs on the UI thread. It checks cancelled again because the activity may have been
            // left while this call was queued.
            public final void onLoaded(ArrayList metas, TrackNameCache cache, ArrayList wpList, Bundle state, boolean slowLoad) {
                if (cancelled) return;
                loadedList = metas;
                nameCache = cache;
                allWaypoints.clear();
                allWaypoints.addAll(wpList);
                displayedList = new ArrayList(allWaypoints);
                // Filters run in a fixed order: folder, then the optional distance limit, then the
                // optional track restriction. Each one narrows the result of the previous one.
                displayedList = filterByType(displayedList, folderName);
                if (maxDistance < Double.MAX_VALUE) {
                    displayedList = filterByDistance(displayedList, 0.0, maxDistance);
                }
                if (trackId != -1L) {
                    displayedList = filterByTrackId(displayedList, trackId);
                }
                if (state != null) {
                    // The selection saved in onSaveInstanceState is matched by trackId, and only
                    // among items that passed the filters.
                    long savedId = state.getLong("wptSelected");
                    if (savedId >= 0L) {
                        for (Object obj : displayedList) {
                            WaypointItem wi = (WaypointItem) obj;
                            if (wi.waypoint.trackId == savedId) {
                                selectedItem = wi;
                                break;
                            }
                        }
                    }
                }
                // Set before the sort and the dialog below, because showDialogById does nothing
                // while ready is false.
                ready = true;
                if (maxDistance < Double.MAX_VALUE) {
                    // A distance-limited view always starts nearest first. That choice is not
                    // saved, because sortWaypoints only persists in the unrestricted view.
                    sortWaypoints(4, false);
                } else {
                    SharedPreferences pref = PreferenceStore.getDefaultPreferences();
                    sortMode = pref.getInt("_wptsortmode", 1);
                    // Without a saved choice the order is mode 1 reversed, that is oldest first. A
                    // saved mode other than 1 with no saved flag defaults to not reversed.
                    sortReversed = pref.getBoolean("_wpssm_i", sortMode != 1 ? false : true);
                    sortWaypoints(sortMode, sortReversed);
                }
                progressContainer.startAnimation(AnimationUtils.loadAnimation(ActivityWaypoints.this, android.R.anim.fade_out));
                progressContainer.setVisibility(View.GONE);
                recyclerView.startAnimation(AnimationUtils.loadAnimation(ActivityWaypoints.this, android.R.anim.fade_in));
                recyclerView.setVisibility(View.VISIBLE);
                // A file check deferred during loading runs once, now that the list exists.
                if (pendingFileCheck) {
                    pendingFileCheck = false;
                    checkFileManager();
                }
                titleView.setText(String.format("%s (%d)", getString(R.string.waypoints), displayedList.size()));
                // The warning is shown only when loading took over 12 seconds and the user has not
                // dismissed it for good through disableLargeWarning.
                if (slowLoad && !PreferenceStore.getPreferences(aplicacion.config.placeholder).getBoolean("wpt_lar", false)) {
                    showDialogById(122, null);
                }
            }
        };
        aplicacion.getWorkerExecutor().submit(loadTask);
    }

    @Override
    public boolean onMenuAction(int id) {
        // Going back while still loading cancels the task, so onLoaded is never delivered to a
        // finishing activity.
        if (id == android.R.id.home) {
            if (!ready && loadTask != null) loadTask.cancel();
            finish();
            return true;
        }
        // Until the load finishes, every other action is consumed and does nothing.
        if (!ready) return true;
        if (id == R.id.menu_help) {
            showTutorial();
            return true;
        }
        // Ids 5 and 17 both return the checked trackIds and differ only in the flag passed to
        // finishWithWaypoints.
        if (id == 5) {
            finishWithWaypoints(getSelectedIds(), false);
            return true;
        }
        if (id == 17) {
            finishWithWaypoints(getSelectedIds(), true);
            return true;
        }
        if (id == 4) {
            finishWithRoute(getSelectedIds());
            return true;
        }
        if (id == 6) {
            showDialogById(118, null);
            return true;
        }
        // Ids 2, 188 and 3 open the plain share, the alternate share and the bulk-delete dialog,
        // but only if something is checked.
        if (id == 2) {
            if (hasSelection()) showDialogById(115, null);
            return true;
        }
        if (id == 188) {
            if (hasSelection()) showDialogById(123, null);
            return true;
        }
        if (id == 3) {
            if (hasSelection()) showDialogById(112, null);
            return true;
        }
        if (id == 1) {
            // Checked items are handed to the mass-edit screen as an array of trackIds, with
            // request code 19.
            if (hasSelection()) {
                Intent intent = new Intent(this, ActivityWptMassMod.class);
                ArrayList selected = new ArrayList();
                for (WaypointItem item : (ArrayList<WaypointItem>) displayedList) {
                    if (item.selected) selected.add(item);
                }
                long[] ids = new long[selected.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = ((WaypointItem) selected.get(i)).waypoint.trackId;
                }
                intent.putExtra("ids", ids);
                startActivityForResult(intent, 19);
            }
            return true;
        }
        if (id == R.id.menu_sel_all) {
            for (Object obj : displayedList) {
                ((WaypointItem) obj).selected = true;
            }
            refreshList();
            return true;
        }
        if (id == R.id.menu_unsel_all) {
            for (Object obj : displayedList) {
                ((WaypointItem) obj).selected = false;
            }
            refreshList();
            return true;
        }
        if (id == R.id.menu_invert) {
            for (Object obj : displayedList) {
                WaypointItem item = (WaypointItem) obj;
                item.selected = !item.selected;
            }
            refreshList();
            return true;
        }
        if (id == R.id.menu_range) {
            // Selects everything between the first and the last selected item
            int start = 0;
            while (start < displayedList.size() && !((WaypointItem) displayedList.get(start)).selected) {
                start++;
            }
            int end = displayedList.size() - 1;
            while (end >= 0 && !((WaypointItem) displayedList.get(end)).selected) {
                end--;
            }
            while (start <= end) {
                ((WaypointItem) displayedList.get(start)).selected = true;
                start++;
            }
            refreshList();
            return false;
        }
        if (id == 15) {
            onSearchRequested();
            return true;
        }
        if (id == 14) {
            showOptionsDialog();
            return true;
        }
        if (id == 16) {
            if (hasSelection()) showDialogById(116, null);
            return true;
        }
        if (id == 13) {
            showDialogById(113, null);
            return true;
        }
        if (id == 12) {
            showDialogById(114, null);
            return true;
        }
        if (id == 10) {
            startActivity(new Intent(this, ActivityWptTiposManager.class));
            return true;
        }
        if (id == R.id.bt_up_osm) {
            // The OSM actions only run on Android 8.0 or later; on older versions they fall
            // through to return false.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                showDescriptionDialog();
            }
        } else if (id == R.id.bt_sync_osm) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                showOsmCommentDialog();
            }
        } else if (id == R.id.bt_del_osm) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                deleteSelected();
            }
        } else if (id == R.id.bt_import_osm) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                openMapPicker();
            }
        }
        return false;
    }

    /**
     * Click handler for a back view that goes through the same path as the home menu item,
     * including load cancellation.
     */
    public void goBack(View view) {
        onMenuAction(android.R.id.home);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the trackId is saved. onLoaded uses it to find the matching item after the reload.
        if (selectedItem != null) outState.putLong("wptSelected", selectedItem.waypoint.trackId);
    }

    @Override
    public void searchWaypoints(String name) {
        // Filters the current displayedList rather than allWaypoints, so successive searches
        // narrow each other's results.
        displayedList = filterByName(displayedList, name);
        refreshList();
    }

    @Override
    public void refreshList() {
        // The whole adapter is refreshed only while the activity is alive. The title count is
        // updated in either case.
        if (!destroyed && !isFinishing()) adapter.notifyDataSetChanged();
        titleView.setText(String.format("%s (%d)", getString(R.string.waypoints), displayedList.size()));
    }

    @Override
    public void refreshAdapter() {
        refreshList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.selection_wpt_l, menu);
        // Help is hidden from the menu, although the menu_help action still runs showTutorial if
        // invoked.
        menu.findItem(R.id.menu_help).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Cancels the loader first so that a late onLoaded finds cancelled set. The lists and the
        // cache are then emptied.
        if (loadTask != null) loadTask.cancel();
        loadTask = null;
        allWaypoints.clear();
        if (displayedList != null) displayedList.clear();
        if (loadedList != null) loadedList.clear();
        if (nameCache != null) nameCache.clear();
        super.onDestroy();
    }

    /**
     * Runs on the UI thread after the repository deletion. The deleted wrappers are removed from
     * the master list, and the view is rebuilt through the folder filter and sorted again.
     */
    private void onWaypointsDeleted(ArrayList deleted) {
        if (!destroyed && !isFinishing()) {
            allWaypoints.removeAll(deleted);
            displayedList = new ArrayList(allWaypoints);
            displayedList = filterByType(allWaypoints, folderName);
            sortWaypoints(sortMode, sortReversed);
            refreshList();
        }
    }

    @Override
    public void showDialogById(int id, Object data) {
        // All dialogs are suppressed until the load is complete.
        if (!ready) return;
        if (id == 111) {
            // Dialog 111 deletes only selectedItem through deleteSelected. Dialog 112 below
            // deletes every checked item through deleteChecked.
            new AlertDialog2(this, 3, false).setTitle(getString(R.string.delete)).setMessage(getString(R.string.confirma_borrado)).setCancelVisible(true).setCancelButton(getString(R.string.no), AlertDialog2::dismissAnimated).setConfirmButton(getString(R.string.yes), this::deleteSelected).show();
        } else if (id == 123) {
            if (hasSelection()) shareWaypoints(getSelectedItems(), true);
        } else if (id == 116) {
            View view = View.inflate(this, R.layout.dialog_altitude, null);
            RadioButton rbAlt = view.findViewById(R.id.rb_alternative);
            // A build flag can hide the alternative altitude source. That radio button is still
            // passed to onAltitudeConfirmed, where it simply stays unchecked.
            if (BuildFlags.hideAlternativeAltitude) rbAlt.setVisibility(View.GONE);
            new CustomDialog.Builder(this).setView(view).setPositiveButton(R.string.aceptar, (dialog, which) -> onAltitudeConfirmed(view, rbAlt, dialog, which)).setTitle(R.string.corr_alt).setNegativeButton(R.string.cancel, null).create().show();
        } else if (id == 112) {
            new AlertDialog2(this, 3, false).setTitle(getString(R.string.delete)).setMessage(getString(R.string.confirma_borrado)).setCancelVisible(true).setCancelButton(getString(R.string.no), AlertDialog2::dismissAnimated).setConfirmButton(getString(R.string.yes), this::deleteChecked).show();
        } else if (id == 118) {
            pickFile();
        } else if (id == 113) {
            // Row 0 labels each sort mode's normal direction and row 1 its reversed direction, by
            // mode index 0 to 4. The dialog calls sortWaypoints with the chosen mode and flag.
            String[][] orders = {{getString(R.string.a_to_z), getString(R.string.rec_to_old), getString(R.string.a_to_z), getString(R.string.a_to_z), getString(R.string.near_to_far)}, {getString(R.string.z_to_a), getString(R.string.old_to_rec), getString(R.string.z_to_a), getString(R.string.z_to_a), getString(R.string.far_to_near)}};
            ChoiceDialog.show(this, getString(R.string.h_sort_wpts), getResources().getStringArray(R.array.entries_list_wpt_sort), orders, sortMode, sortReversed, this::sortWaypoints);
        } else if (id == 122) {
            MessageDialog dialog = MessageDialog.newInstance(R.string.info, R.string.wpt_large, true);
            dialog.setOnAccept(this::disableLargeWarning);
            dialog.show(getSupportFragmentManager(), "dialog_largo", true);
        } else if (id == 117) {
            String[] categories = StringUtils2.getFolderKeys();
            String[] names = StringUtils2.getFolderNames();
            int pos = StringUtils2.indexOfFolder(folderName);
            new ChoiceDialog2().show(this, (dialog, which) -> onFolderSelected(categories, dialog, which), names, getString(R.string.select_folder), pos);
        } else if (id == 115) {
            shareWaypoints(getSelectedItems(), false);
        } else if (id == 114) {
            // The filter dialog gets both lists and the metadata, and calls resort when it is
            // done.
            WptFilterUtils.dialog(this, nameCache, folderName, allWaypoints, displayedList, this::resort, loadedList, "---".equals(folderName), true, true);
        }
    }

    /**
     * Saves the chosen folder key under "_w" and rebuilds displayedList from allWaypoints. Any
     * search narrowing is dropped in the process.
     */
    public final void onFolderSelected(String[] categories, DialogInterface dialog, int which) {
        folderName = categories[which];
        folderButton.setText(StringUtils.abbreviate(StringUtils2.getFolderLabel(folderName), "…", 16));
        StringUtils2.saveFolder(folderName, "_w");
        displayedList = filterByType(allWaypoints, folderName);
        sortWaypoints(sortMode, sortReversed);
        refreshList();
    }

    public final void resort() {
        sortWaypoints(sortMode, sortReversed);
    }

    /**
     * Gathers the waypoints for the repository and their wrappers for the UI, so the UI lists can
     * be updated once the background deletion finishes.
     */
    private void deleteChecked(AlertDialog2 dialog) {
        dialog.dismissAnimated();
        ArrayList toDelete = new ArrayList();
        ArrayList deletedItems = new ArrayList();
        for (WaypointItem item : (ArrayList<WaypointItem>) displayedList) {
            if (item.selected) {
                toDelete.add(item.waypoint);
                deletedItems.add(item);
            }
        }
        aplicacion.showMessage(R.string.proceso_largo, 0, 4);
        aplicacion.getWorkerExecutor().submit(() -> deleteWaypointsAsync(toDelete, deletedItems));
    }

    /**
     * Runs on the worker thread. The UI lists are touched only afterwards, in onWaypointsDeleted
     * on the UI thread.
     */
    public final void deleteWaypointsAsync(ArrayList toDelete, ArrayList deletedItems) {
        TrackRepository.removeTracks(toDelete);
        runOnUiThread(() -> onWaypointsDeleted(deletedItems));
    }

    @Override
    public void configureShowcase(uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence v) {
        String exit = getString(R.string.exit2);
        String next = getString(R.string.next);
        String shortcutHelp = getString(R.string.title_button_wpt);
        v.c(findViewById(R.id.menu_sel_all), shortcutHelp, getString(R.string.h_check_all), next, exit);
        v.c(findViewById(R.id.menu_unsel_all), shortcutHelp, getString(R.string.h_uncheck_all), next, exit);
        v.c(findViewById(R.id.menu_range), shortcutHelp, getString(R.string.h_range), next, exit);
        v.c(findViewById(R.id.menu_invert), shortcutHelp, getString(R.string.h_invert_sel), next, exit);
    }

    /**
     * Checked waypoints are wrapped in a temporary Track so they can be processed as one task. The
     * first flag comes from R.id.rb_dem and the second from the alternative button passed in.
     */
    public final void onAltitudeConfirmed(View dialogView, RadioButton rbDem, DialogInterface dialog, int which) {
        RadioButton rbNative = dialogView.findViewById(R.id.rb_dem);
        Track tempTrack = new Track();
        ArrayList selected = new ArrayList();
        for (WaypointItem item : (ArrayList<WaypointItem>) displayedList) {
            if (item.selected) selected.add(item.waypoint);
        }
        tempTrack.setMarkers(selected);
        boolean useDem = rbNative.isChecked();
        boolean useAlt = rbDem.isChecked();
        // The work runs on the io scheduler and delivers its result on the main thread. Disposing
        // the returned handle stops it.
        Disposable disposable = createDemTask(tempTrack, useDem, useAlt).subscribeOn(ThreadSchedulers.io()).observeOn(MainScheduler.mainThread()).subscribe(this::onAltitudeDone, this::onAltitudeError);
        // Cancelling the progress dialog disposes the subscription, so neither onAltitudeDone nor
        // onAltitudeError is called.
        displayProgressDialog(getString(R.string.proceso_largo), dialog3 -> {
            cancelTask(disposable, dialog3);
        }, false);
    }

    /**
     * The dialog argument is unused. It is there only to match the cancel listener's signature.
     */
    public static void cancelTask(Disposable disposable, DialogInterface dialog) {
        disposable.dispose();
    }

    /**
     * Removes selectedItem from both lists right away, while the repository removal runs in the
     * background. Nothing happens if no item is selected.
     */
    public final void deleteSelected(AlertDialog2 dialog) {
        dialog.dismissAnimated();
        if (selectedItem == null) return;
        TrackRepository.removeTrackInBackground(selectedItem.waypoint);
        allWaypoints.remove(selectedItem);
        displayedList.remove(selectedItem);
        refreshList();
    }

    @Override
    public void collectTracks(ArrayList tracks, ArrayList out) {
        for (Object obj : tracks) {
            Track track = (Track) obj;
            track.setGroup(folderName);
            for (MapOverlayItem marker : track.getMarkers()) {
                out.add(createItem(marker, nameCache));
            }
            TrackRepository.removeTrackList(track.getMarkers());
        }
    }

    /**
     * Binds displayedList rows and handles the swipe and drag callbacks, writing changes to the
     * outer activity's lists.
     */
    public class WaypointAdapter extends RecyclerView.Adapter {
        public final String trackFormat;
        public final LayoutInflater inflater;
        /**
         * The format strings are built once, when the adapter is constructed.
         */
        public final String dateFormat = getString(R.string.date2) + " %s";
        public final String distanceFormat = getString(R.string.distancia_to) + " %s";
        public final String altitudeFormat;

        public WaypointAdapter(LayoutInflater inflater2) {
            this.inflater = inflater2;
            trackFormat = getString(R.string.track) + ": %s";
            // Altitude is shown with grouping and one decimal, followed by the configured unit
            // label. In an English locale 1234.56 shows as "1,234.6".
            altitudeFormat = getString(R.string.alt) + ": %,.1f " + aplicacion.config.zLabel;
        }

        @Override
        public int getItemCount() {
            // Reads the outer field each time, so a replaced displayedList is seen after the next
            // notify.
            return displayedList.size();
        }

        @Override
        public WaypointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Child views are looked up once per holder here, not on every bind.
            WaypointViewHolder holder = new WaypointViewHolder(inflater.inflate(R.layout.waypoints2_list_item, parent, false));
            View root = holder.itemView;
            holder.nameView = root.findViewById(R.id.NombreTrack);
            holder.nameView.setTypeface(AppFonts.titleTypeface);
            holder.typeView = root.findViewById(R.id.TipoTrack);
            holder.dateView = root.findViewById(R.id.FechaTrack);
            holder.distanceView = root.findViewById(R.id.DistTrack);
            holder.timeView = root.findViewById(R.id.TimeTrack);
            holder.checkBox = root.findViewById(R.id.checkBox);
            holder.imageView = root.findViewById(R.id.IV_1);
            holder.altitudeView = root.findViewById(R.id.AltTrack);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
            bind((WaypointViewHolder) viewHolder, index);
        }

        public void bind(WaypointViewHolder holder, int index) {
            WaypointItem item = (WaypointItem) displayedList.get(index);
            holder.nameView.setText(item.waypoint.getTitle());
            holder.typeView.setText(item.type);
            holder.dateView.setText(String.format(dateFormat, item.dateText));
            holder.timeView.setText(String.format(trackFormat, item.trackName));
            holder.distanceView.setText(String.format(distanceFormat, item.distanceText));
            // The stored altitude is scaled by endScale into the display unit before formatting.
            holder.altitudeView.setText(String.format(altitudeFormat, item.waypoint.altitude * aplicacion.config.endScale));
            // The icon bitmap is created lazily the first time a row needs it.
            if (item.waypoint.bitmap == null) item.waypoint.refresh(true);
            holder.imageView.setImageBitmap(item.waypoint.bitmap);
            if (single) {
                holder.checkBox.setVisibility(View.GONE);
            } else {
                // The listener is removed before setChecked, so binding a recycled holder does not
                // trigger a selection write. The tag tells the shared static listener which item
                // the box belongs to.
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setTag(item);
                holder.checkBox.setChecked(item.selected);
                holder.checkBox.setOnCheckedChangeListener(WaypointAdapter::setItemChecked);
            }
            // An OSM badge is drawn only for MapInfo waypoints with a positive id. Other rows
            // clear any drawable left over from a recycled holder.
            if (item.waypoint instanceof MapInfo && ((MapInfo) item.waypoint).getId() > 0L) {
                holder.nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(DrawableUtils.getTintedDrawable(R.drawable.botones_osm, aplicacion.config.alpha), null, null, null);
            } else {
                holder.nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            }
            holder.itemView.setTag(item);
            // The row's tag carries its item, so showItemPopup can tell which waypoint was tapped.
            holder.itemView.setOnClickListener(ActivityWaypoints.this::showItemPopup);
        }

        /**
         * Called when the delete is confirmed. A stale or invalid position only shows an error,
         * and the row stays in place.
         */
        private void removeItem(RecyclerView.ViewHolder viewHolder, DialogInterface dialog, int which) {
            int position = viewHolder.getBindingAdapterPosition();
            if (position < 0 || position >= displayedList.size()) {
                aplicacion.showMessage(R.string.error, 0, 3);
                return;
            }
            WaypointItem item = (WaypointItem) displayedList.get(position);
            if (item == null || item.waypoint == null) return;
            allWaypoints.remove(item);
            displayedList.remove(item);
            // A single-row removal keeps the swipe animation. For that reason the title is updated
            // directly here rather than through refreshList, which would refresh every row.
            notifyItemRemoved(position);
            titleView.setText(String.format("%s (%d)", getString(R.string.waypoints), displayedList.size()));
            aplicacion.getWorkerExecutor().execute(() -> deleteWaypointFromDb(item));
        }

        /**
         * Deletes by trackId and is run on the worker executor by removeItem.
         */
        public static void deleteWaypointFromDb(WaypointItem item) {
            TrackRepository.removeTrackById(item.waypoint.trackId);
        }

        private void cancelRemove(RecyclerView.ViewHolder viewHolder, DialogInterface dialog, int which) {
            // Rebinding the swiped position brings the row back after the user declines the
            // delete.
            notifyItemChanged(viewHolder.getBindingAdapterPosition());
        }

        /**
         * Moves an item step by step with adjacent swaps. Moving from 2 to 5 swaps 2-3, 3-4 and
         * 4-5, so items 3 to 5 each shift up one place. Only displayedList changes; allWaypoints
         * and any stored order are left as they were.
         */
        public void onItemMove(int from, int to) {
            // Dragging only works in a single column; collapse the grid first
            if (gridColumns > 1) {
                gridColumns = 1;
                layoutManager.setSpanCount(gridColumns);
                return;
            }
            if (from < to) {
                for (int i = from; i < to; i++) {
                    Collections.swap(displayedList, i, i + 1);
                }
            } else {
                for (int i = from; i > to; i--) {
                    Collections.swap(displayedList, i, i - 1);
                }
            }
            notifyItemMoved(from, to);
        }

        public void showDeleteDialog(RecyclerView.ViewHolder viewHolder, int position) {
            // The dialog cannot be dismissed, so the swiped row is always either removed or
            // restored through one of its two buttons.
            new AlertDialogBuilder.Builder(viewHolder.itemView.getContext()).setMessage(R.string.delete_wps).setPositiveButton(R.string.yes, (dialog, which) -> removeItem(viewHolder, dialog, which)).setType(3).setNegativeButton(R.string.no, (dialog, which) -> cancelRemove(viewHolder, dialog, which)).setCancelable(false).create().show();
        }

        /**
         * Shared listener for all rows. It finds its item through the tag set in bind and ignores
         * boxes that have no tag.
         */
        public static void setItemChecked(CompoundButton buttonView, boolean isChecked) {
            WaypointItem item = (WaypointItem) buttonView.getTag();
            if (item != null) item.selected = isChecked;
        }

        /**
         * Caches the row's child views; they are filled in by onCreateViewHolder rather than by
         * this constructor.
         */
        public class WaypointViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public TextView typeView;
            public TextView dateView;
            public TextView distanceView;
            public TextView timeView;
            public TextView altitudeView;
            public CheckBox checkBox;
            public ImageView imageView;

            public WaypointViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
