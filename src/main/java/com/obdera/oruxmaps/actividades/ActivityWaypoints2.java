/*
 * Shows waypoints from the database in a grid where the user can select, sort, filter, share,
 * delete and correct altitudes, and passes chosen waypoint ids back to the calling screen.
 * onCreate works out the latitude and longitude spans for an optional distance limit. setupContent
 * builds the RecyclerView and starts a background task that fills nameCache with track names; that
 * task then applies the saved sort, which calls reloadList for the first time. reloadList turns
 * folder, search text, extra filter, track id and distance box into a SQL selection and restarts
 * loader 0; its WaypointCursorLoader queries off the UI thread, and the resulting cursor is
 * swapped into the adapter. The selection map, keyed by each item's waypoint trackId, is shared by
 * the row checkboxes, the select-all toggle and the bulk menu actions.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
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
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

import unnamed.AlertDialog2;
import unnamed.AlertDialogBuilder;
import unnamed.AppFonts;
import unnamed.BuildFlags;
import unnamed.ChoiceDialog;
import unnamed.ChoiceDialog2;
import unnamed.CustomDialog;
import unnamed.DrawableUtils;
import unnamed.FilterDialog;
import unnamed.GeoUtils;
import unnamed.GeocodeTask;
import unnamed.MapInfo;
import unnamed.MapOverlayItem;
import unnamed.PreferenceStore;
import unnamed.SimpleCursorLoader;
import unnamed.StringUtils2;
import unnamed.Track;
import unnamed.TrackDbHelper;
import unnamed.TrackNameCache;
import unnamed.TrackRepository;
import unnamed.WaypointDbHelper;
import unnamed.ThreadSchedulers;
import unnamed.MainScheduler;
import unnamed.Disposable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

/**
 * Activity side of the list: builds queries, handles menu ids and dialogs, and receives loader
 * callbacks for the single cursor loader with id 0.
 */
@SuppressWarnings("Convert2Lambda")
public class ActivityWaypoints2 extends ActivityWaypointsBase implements LoaderManager.LoaderCallbacks {
    /**
     * Created in setupContent with no cursor, so it reports zero rows until the first load
     * finishes.
     */
    public WaypointAdapter adapter;
    /**
     * Persisted under "__wpssm_i"; applySort sets ascending to its inverse, so true means
     * descending order.
     */
    public boolean sortModeFlag;
    /**
     * Index 0 to 3 picked in the sort dialog and mapped to a column by applySort; persisted under
     * "__wptsortmode".
     */
    public int sortMode;
    /**
     * Degrees of latitude from the centre to the distance limit, computed in onCreate; stays 0
     * when no limit applies.
     */
    public double latSpan;
    /**
     * Degrees of longitude from the centre to the distance limit, folded into 0..180 in onCreate.
     */
    public double lonSpan;
    /**
     * Set by searchWaypoints; the clause holds two placeholders and filterArgs holds the two
     * matching values.
     */
    public String filterClause;
    /**
     * Appended in reloadList after the folder argument, so their order must follow the placeholder
     * order in the selection.
     */
    public ArrayList<String> filterArgs;
    /**
     * Stays null until applySort runs, so queries made before then carry no ORDER BY.
     */
    public String sortColumn;
    /**
     * SQL text from the filter dialog, appended to the selection in reloadList with no bound
     * arguments.
     */
    public String extraSelection = "";
    public boolean ascending = true;
    /**
     * Maps a waypoint id to its WaypointItem; checking a row puts it, unchecking removes it, and
     * the bulk actions read from it.
     */
    public final TrackNameCache selection = new TrackNameCache();
    /**
     * Obtained lazily through getOrCreateDbHelper and released in onDestroy only when it was
     * obtained.
     */
    public WaypointDbHelper dbHelper;
    /**
     * Cancelled in onDestroy if set.
     */
    public GeocodeTask pendingTask;
    /** Set once setupContent has built the list. */
    public boolean listReady;

    /**
     * Posted to the UI thread after background deletions so the loader is not restarted on a
     * screen that is closing.
     */
    private void reloadIfAlive() {
        if (!destroyed && !this.isFinishing()) {
            reloadList();
        }
    }

    /**
     * Maps a sort mode to its column, saves mode and flag, and reloads. For example applySort(1,
     * true) picks "poitime", sets ascending false, and reloadList orders by "poitime COLLATE
     * NOCASE DESC". A mode outside 0..3 keeps the previous column.
     */
    private void applySort(int mode, boolean onlyIntersect) {
        switch (mode) {
            case 0:
                sortColumn = "poiname";
                break;
            case 1:
                sortColumn = "poitime";
                break;
            case 2:
                sortColumn = "poitipo";
                break;
            case 3:
                sortColumn = "poitrack";
                break;
        }
        // Saving both values lets applyResults in startLoadingTracks restore the same sort on the
        // next start.
        final SharedPreferences prefs = PreferenceStore.getPreferences();
        prefs.edit().putBoolean("__wpssm_i", onlyIntersect).putInt("__wptsortmode", mode).apply();
        ascending = !onlyIntersect;
        sortModeFlag = onlyIntersect;
        sortMode = mode;
        reloadList();
    }

    @Override
    public void onWptCreated(Intent intent) {
    }

    @Override
    public void addWaypoints(ArrayList items) {
        if (!destroyed && !this.isFinishing()) {
            safeToast(R.string.msg_wpts_ok, 1);
            reloadList();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_waypoints2_list;
    }

    /**
     * Walks the selection map by index and keeps only items whose selected flag is set.
     */
    public ArrayList<MapOverlayItem> getSelectedWaypoints() {
        final ArrayList<MapOverlayItem> list = new ArrayList<>();
        final int size = selection.size();
        for (int i = 0; i < size; i++) {
            final WaypointItem track = (WaypointItem) selection.valueAt(i);
            if (track.selected) {
                list.add(track.waypoint);
            }

        }
        return list;
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        adapter = new WaypointAdapter(this.getLayoutInflater(), null);
        // The progress view fades out and the list fades in before any data arrives; rows appear
        // when the loader delivers.
        final Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        progressContainer.startAnimation(out);
        progressContainer.setVisibility(View.GONE);
        final Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        recyclerView.startAnimation(in);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(adapter);
        // The column count comes from resources, so it can differ between configurations.
        gridColumns = getResources().getInteger(R.integer.grid_column_count);
        layoutManager = new GridLayoutManager(this, gridColumns);
        recyclerView.setLayoutManager(layoutManager);
        // Only horizontal swipes are enabled; onMove returns false, so rows cannot be dragged.
        final ItemTouchHelper.Callback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder,
                                  int direction) {
                // The swipe direction fills the second argument of confirmDelete, which does not
                // use it; the row is found through the holder.
                adapter.confirmDelete(viewHolder, direction);
            }

        };

        new ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView);
        // Loads track names first; the first reloadList happens when that task applies the sort.
        startLoadingTracks();
        listReady = true;
    }

    @Override
    public boolean isInRoute(long id) {
        return selection.get(id) != null;
    }

    /**
     * Returns the waypoint trackId values of checked items, which menu ids 4, 5 and 17 hand to the
     * finishing helpers.
     */
    public ArrayList<Long> getSelectedIds() {
        final ArrayList<Long> list = new ArrayList<>();
        final int size = selection.size();
        for (int i = 0; i < size; i++) {
            final WaypointItem w = (WaypointItem) selection.valueAt(i);
            if (w.selected) {
                list.add(w.waypoint.trackId);
            }
        }
        return list;
    }

    public final ArrayList<WaypointItem> getSelectedItems() {
        final ArrayList<WaypointItem> list = new ArrayList<>();
        final int size = selection.size();
        for (int i = 0; i < size; i++) {
            final WaypointItem w = (WaypointItem) selection.valueAt(i);
            if (w.selected) {
                list.add(w);
            }
        }
        return list;
    }

    /**
     * Counts map entries rather than selected flags, and shows a message when the map is empty.
     */
    public boolean hasSelection() {
        final boolean empty = selection.isEmpty();
        if (empty) {
            aplicacion.showMessage(R.string.nada_selec, 1, 2);
        }
        return !empty;
    }

    /**
     * Dispatches toolbar ids and the internal numeric ids, some of which are also reached from
     * onListOptionChosen, goBack and applySearchText. It returns true for the handled ids; the
     * four API-gated ids reach the final return false and do nothing below Android O.
     */
    @Override
    public boolean onMenuAction(int id) {
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_help) {
            showTutorial();
            return true;
        }

        if (id == R.id.menu_lista_wpts) {
            // Item 0 of the chooser lists all rows (id 18); the other item lists the selection (id
            // 19).
            new ChoiceDialog2().showList(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onListOptionChosen(dialog, which);
                }
            }, R.array.entries_list_select_wpts, this.getString(R.string.open_wpt_list));
            return true;
        }
        if (id == 18) {
            // Needs a loaded, non-empty cursor; collectIdsAndLaunch dismisses the progress dialog
            // shown here.
            if (adapter != null && adapter.getItemCount() != 0) {
                displayProgressDialog(this.getString(R.string.proceso_largo), null, false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        collectIdsAndLaunch();
                    }
                });
            } else {
                safeToast(R.string.nada_selec, 2);
            }
            return true;
        }
        if (id == 19) {
            // Unlike getSelectedIds, this copies the key of each map entry without checking the
            // selected flag. Request code 33 is handled in onActivityResult.
            if (hasSelection()) {
                final Intent i = new Intent(this, ActivityWaypoints.class);
                i.putExtra("lat", lat);
                i.putExtra("lon", lon);
                long[] wpts = new long[selection.size()];
                for (int x = 0, xc = selection.size(); x < xc; x++) {
                    wpts[x] = ((WaypointItem) selection.valueAt(x)).waypoint.trackId;
                }
                i.putExtra("poiss", wpts);
                startActivityForResult(i, 33);
            }
            return true;
        }
        // Ids 5 and 17 differ only in the boolean given to finishWithWaypoints.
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
        // Ids 2, 188 and 3 check the selection, then open the share dialog (115), the share dialog
        // with the flag set (123) or the delete confirmation (112).
        if (id == 2) {
            if (hasSelection())
                showDialogById(115, null);
            return true;
        }
        if (id == 188) {
            if (hasSelection())
                showDialogById(123, null);
            return true;
        }
        if (id == 3) {
            if (hasSelection())
                showDialogById(112, null);
            return true;
        }
        // Collects the ids of checked items into a long array for the mass-edit screen; its result
        // (request 19) is not 33, so onActivityResult reloads the list.
        if (id == 1) {
            if (hasSelection()) {
                final Intent i = new Intent(this, ActivityWptMassMod.class);
                final ArrayList<WaypointItem> wpts = new ArrayList<>();
                for (int x = 0, xc = selection.size(); x < xc; x++) {
                    final WaypointItem t = (WaypointItem) selection.valueAt(x);
                    if (t.selected) {
                        wpts.add(t);
                    }
                }
                final long[] wptss = new long[wpts.size()];
                for (int x = 0, xc = wpts.size(); x < xc; x++) {
                    wptss[x] = wpts.get(x).waypoint.trackId;
                }
                i.putExtra("ids", wptss);
                startActivityForResult(i, 19);
            }
            return true;
        }

        if (id == 15) {
            onSearchRequested();
            return true;
        }
        if (id == 14) {
            pickFile();
            return true;
        }
        if (id == 16) {
            if (hasSelection())
                showDialogById(116, null);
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
            Intent i = new Intent(this, ActivityWptTiposManager.class);
            startActivity(i);
            return true;
        }
        if(id==R.id.bt_up_osm) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                showDescriptionDialog();
            }

        }
        else if(id==R.id.bt_sync_osm) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                showOsmCommentDialog();
            }

        }
        else if(id==R.id.bt_del_osm) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                deleteSelected();
            }
        }
        else if(id==R.id.bt_import_osm) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            openMapPicker();
            }
        }


        return false;
    }

    @Override
    public void refreshAdapter() {
        if (destroyed || isFinishing()) return;
        WaypointAdapter a = (WaypointAdapter) recyclerView.getAdapter();
        if (a != null) {
            a.notifyDataSetChanged();
        }
    }

    public final WaypointDbHelper getOrCreateDbHelper() {
        if (dbHelper == null) {
            dbHelper = WaypointDbHelper.getInstance(this);
        }
        return dbHelper;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    @Override
    public Loader onCreateLoader(int arg0, Bundle arg1) {
        if (arg1 != null) {
            final String selection = arg1.getString("selection");
            final String[] whereargs = arg1.getStringArray("whereargs");
            final String orderby = arg1.getString("orderby");
            return new WaypointCursorLoader(this, getOrCreateDbHelper(), selection, whereargs,
                    orderby, trackId);
        } else {
            return new WaypointCursorLoader(this, getOrCreateDbHelper(), null, null, null,
                    trackId);
        }

    }

    /**
     * Holds one query's parameters; reloadList restarts the loader, so each set of parameters gets
     * its own instance.
     */
    public static final class WaypointCursorLoader extends SimpleCursorLoader {
        public final WaypointDbHelper dbHelper;
        public final String selectionClause;
        public final String orderBy;
        public final String[] selectionArgs;
        public final long trackId;

        public WaypointCursorLoader(Context context, WaypointDbHelper dbHelper, String selectionClause,
                             String[] selectionArgs, String orderBy, long trackId) {
            super(context);
            this.dbHelper = dbHelper;
            this.selectionClause = selectionClause;
            this.orderBy = orderBy;
            this.selectionArgs = selectionArgs;
            this.trackId = trackId;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor c = null;
            try {
                // With a track id, the selection, arguments and ordering are ignored and the query
                // is by track alone.
                if (trackId > -1) {
                    c = dbHelper.queryByTrack(trackId);
                } else {
                    c = dbHelper.query(selectionClause, selectionArgs, orderBy);
                }

            } catch (SQLException e) {
                // a failed query leaves the list empty
            }
            if (c != null) {
                // forces the cursor to be filled on the background thread
                c.getCount();
            }
            // Returns null when the query failed; the adapter then reports zero rows.
            return c;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaves early when the application is not started, before the spans are computed.
        if (finishIfAppNotStarted()) return;

        // Without a position or with no finite distance limit, the spans stay 0 and reloadList
        // adds no box.
        if (Double.isNaN(lon) || Double.isNaN(lat) || !(maxDistance < Double.MAX_VALUE)) return;
        // Bearing 0 gives the point due north at maxDistance; its latitude, index 0, minus the
        // centre latitude is the latitude span.
        double[] result = GeoUtils.destinationPoint(lat, lon, 0.0, maxDistance);

        latSpan = Math.abs(result[0] - lat);
        // Bearing 90 gives the point due east; its longitude is index 1.
        result = GeoUtils.destinationPoint(lat, lon, 90.0, maxDistance);
        double l2 = result[1];
        // Both longitudes are shifted into 0..360 and the shorter way round is kept. For example,
        // centre -0.1 becomes 359.9, east point 0.1 stays 0.1, the difference 359.8 exceeds 180
        // and becomes 0.2.
        if (l2 < 0)
            l2 += 360;
        double l1 = lon;
        if (l1 < 0)
            l1 += 360;
        lonSpan = Math.abs(l2 - l1);
        if (lonSpan > 180)
            lonSpan = 360 - lonSpan;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 33) {
            if (resultCode == 636 && data != null) {
                final long[] wpts = data.getLongArrayExtra("wpts");
                if (wpts != null && wpts.length > 0) {
                    setResult(636, data);
                    finish();
                }
            } else if ((resultCode == 686 || resultCode == 575) && data != null) {
                final long[] route = data.getLongArrayExtra("ruta");
                if (route != null && route.length > 0) {
                    setResult(resultCode, data);
                    finish();
                }
            }
        } else if (recyclerView.getAdapter() != null) {
            reloadList();
        }
    }

    /**
     * The adapter takes the new cursor and rebinds all rows.
     */
    public void onCursorLoaded(Loader arg0, Cursor arg1) {
        adapter.swapCursor(arg1);

    }

    @Override
    public void onLoaderReset(Loader arg0) {
        adapter.swapCursor(null);
    }

    /**
     * Checks every listed waypoint, or clears the selection when all of them are checked already.
     */
    public void toggleSelectAll() {
        final Cursor c = adapter.getCursor();
        // Nothing happens before the first load or before the database helper exists.
        if (c == null || dbHelper == null) return;
        final int count = c.getCount();
        // When the map holds as many entries as there are rows, it treats all as checked and
        // clears; for example 10 rows and 10 entries clear the map, 10 rows and 3 entries select
        // all.
        if (selection.size() >= count) {
            for (int i = 0, n = selection.size(); i < n; i++) {
                ((WaypointItem) selection.valueAt(i)).selected = false;
            }
            selection.clear();
        } else {
            // The adapter binds rows by moving this same cursor, so its position is saved and
            // restored around the loop.
            final int pos = c.getPosition();
            for (int i = 0; i < count; i++) {
                c.moveToPosition(i);
                // Each row gets a fresh item that replaces any map entry with the same id.
                final WaypointItem w = createItem(dbHelper.readWaypoint(c), nameCache);
                w.selected = true;
                selection.put(w.waypoint.trackId, w);
            }
            c.moveToPosition(pos);
        }
        // Rebinding makes the checkboxes match the new state.
        refreshAdapter();
    }

    /**
     * Used as the cancel action of the loading dialog: the task stops before filling names, and
     * the screen closes.
     */
    public final void cancelTaskAndFinish(GeocodeTask task, DialogInterface dialog) {
        task.cancel();
        finish();
    }

    public final void onListOptionChosen(DialogInterface dialog, int which) {
        // Choice 0 maps to id 18 (all listed waypoints); any other choice maps to id 19 (selected
        // waypoints).
        onMenuAction(which == 0 ? 18 : 19);
    }

    /**
     * Opens the waypoint list for the given ids around the same centre; its result comes back as
     * request 33.
     */
    public final void launchWaypointsResult(long[] wpts) {
        if (destroyed || this.isFinishing()) return;
        final Intent i = new Intent(this, ActivityWaypoints.class);
        i.putExtra("lat", lat);
        i.putExtra("lon", lon);
        i.putExtra("poiss", wpts);
        startActivityForResult(i, 33);
    }

    /**
     * Runs on the UI thread. The cursor position is saved and restored because the
     * adapter binds rows by moving this same cursor. Column 0 is read as the waypoint id.
     */
    public final void collectIdsAndLaunch() {
        final Cursor c = adapter.getCursor();
        if (c != null) {
            final int count = c.getCount();
            if (count > 0) {
                final int pos = c.getPosition();
                final long[] wpts = new long[count];
                c.moveToFirst();
                for (int i = 0; i < count; i++) {
                    // Column 0 of each row, taken in cursor order; for example 3 rows give an
                    // array of their 3 ids.
                    wpts[i] = c.getLong(0);
                    c.moveToNext();
                }
                c.moveToPosition(pos);
                runOnUiThread(() -> launchWaypointsResult(wpts));
            }
        }
        // Runs even when there is no cursor or it is empty, so the dialog shown for id 18 is
        // closed.
        dismissProgressDialog();
    }

    public void goBack(View v) {
        // Same as the home action: the screen finishes.
        onMenuAction(android.R.id.home);
    }

    /**
     * Deletes the single item held in selectedItem, used by the confirmation for dialog id 111;
     * nothing happens when it is null.
     */
    public final void deleteSelectedWaypoints(AlertDialog2 dialog) {
        dialog.dismissAnimated();
        final WaypointItem w = selectedItem;
        if (w != null) {
            TrackRepository.removeTrackInBackground(w.waypoint);
            reloadList();
        }

    }

    @Override
    public void showDialogById(int actionId, Object actionParam) {
        if (actionId == 111) {   // eliminar waypoint
            new AlertDialog2(this, 3, false).setTitle(getString(R.string.delete)).
                    setMessage(getString(R.string.confirma_borrado)).
                    setCancelVisible(true).
                    setCancelButton(getString(R.string.no), (dialog) -> {
                        dialog.dismissAnimated();
                    }).
                    setConfirmButton(getString(R.string.yes), (dialog) -> deleteSelectedWaypoints(dialog)).
                    show();

        } else if (actionId == 123) {
            if (hasSelection()) {
                shareWaypoints(getSelectedItems(), true);
            }
        } else if (actionId == 116) {   // opciones para altitud
            final View dialogView = View.inflate(this, R.layout.dialog_altitude, null);
            final RadioButton rbu = (RadioButton) dialogView.findViewById(R.id.rb_alternative);
            // Restricted builds hide the alternative altitude source, so confirmAltitudeDialog
            // reads it as unchecked.
            if (BuildFlags.restricted) {
                rbu.setVisibility(View.GONE);
            }
            new CustomDialog.Builder(this).
                    setView(dialogView).
                    setPositiveButton(R.string.aceptar, (dialog, which) -> confirmAltitudeDialog(dialogView, rbu, dialog, which)).
                    setTitle(R.string.corr_alt).
                    setNegativeButton(R.string.cancel, null).
                    create().
                    show();
            return;
        } else if (actionId == 112) {   // borrar waypoints seleccionados
            new AlertDialog2(this, 3, false).setTitle(getString(R.string.delete)).
                    setMessage(getString(R.string.confirma_borrado)).
                    setCancelVisible(true).
                    setCancelButton(getString(R.string.no), (dialog) -> dialog.dismissAnimated()).
                    setConfirmButton(getString(R.string.yes), (dialog) -> deleteSelectedTracks(dialog)).
                    show();

        } else if (actionId == 118) {
            toggleSelectAll();
            return;
        } else if (actionId == 113) { //ordenar
            // Two rows of labels, the first used for one direction and the second for the other;
            // column k belongs to sort mode k, so mode 1 uses the date labels and the others use
            // alphabetical ones.
            final String[][] entries = new String[][]{
                    {getString(R.string.a_to_z), getString(R.string.rec_to_old), getString(R.string.a_to_z), getString(R.string.a_to_z)},
                    {getString(R.string.z_to_a), getString(R.string.old_to_rec), getString(R.string.z_to_a), getString(R.string.z_to_a)}};
            // The dialog returns the chosen mode and direction flag, which applySort saves and
            // applies.
            ChoiceDialog.showSortDialog(this, getString(R.string.h_sort_wpts), getResources().getStringArray(R.array.entries_list_wpt_sort3), entries, sortMode, sortModeFlag, (sortMode, i) -> applySort(sortMode, i));

            return;
        } else if (actionId == 117) { //carpeta
            final String[] folders = StringUtils2.getFolders();
            final String[] entries = StringUtils2.getFolderLabels();
            // Preselects the entry of the current folder in the chooser.
            final int current = StringUtils2.indexOf(folderName);
            new ChoiceDialog2().showSingleChoice(this, (dialog, which) -> onFolderChosen(folders, dialog, which), entries, getString(R.string.select_folder), current);
            return;
        } else if (actionId == 115) {
            // Reached from menu id 2 only after hasSelection has passed.
            shareWaypoints(getSelectedItems(), false);
        } else if (actionId == 114) {
            final StringBuilder b = new StringBuilder();
            // The filter dialog writes its result into the builder, then the callback applies it;
            // the last flag is true when all folders are shown.
            FilterDialog.show(this, nameCache, b, () -> applySearchText(b),
                    "---".equals(folderName));
            return;
        }
    }

    /**
     * The folder list and the label list are indexed alike, so which picks the matching folder.
     * The button shows its label cut to 16 characters with an ellipsis, and the choice is saved
     * with the "_w" suffix.
     */
    public final void onFolderChosen(String[] folders, DialogInterface dialog, int which) {
        folderName = folders[which];
        folderButton.setText(StringUtils.abbreviate(StringUtils2.getLabel(folderName), "…", 16));
        StringUtils2.saveLast(folderName, "_w");
        reloadList();
        return;
    }

    public final void applySearchText(StringBuilder b) {
        // "--back--" returns to the selected waypoints via id 19. Otherwise a leading AND is
        // stripped because reloadList adds its own joiner: "AND x>1" becomes "x>1".
        String newselection = b.toString().trim();
        if ("--back--".equals(newselection)) {
            onMenuAction(19);
        } else {
            if (newselection.startsWith(" AND ")) newselection = newselection.substring(5).trim();
            else if (newselection.startsWith("AND ")) newselection = newselection.substring(4).trim();
            extraSelection = newselection;
            reloadList();
        }

    }

    /**
     * Collects the checked waypoints on the UI thread, then deletes them on a worker thread while
     * a message is shown.
     */
    public final void deleteSelectedTracks(AlertDialog2 dialog) {
        dialog.dismissAnimated();
        final ArrayList<MapOverlayItem> wpts = new ArrayList<>();
        for (int x = 0, xc = selection.size(); x < xc; x++) {
            final WaypointItem t = (WaypointItem) selection.valueAt(x);
            if (t.selected) {
                wpts.add(t.waypoint);
            }
        }
        Aplicacion.instance.showMessage(R.string.proceso_largo, 0, 4);
        aplicacion.getWorkerExecutor().submit(() -> deleteTracks(wpts));
        return;
    }

    /**
     * Runs on a worker thread; the reload is posted back to the UI thread and skipped if the
     * screen is closing.
     */
    public final void deleteTracks(ArrayList<MapOverlayItem> wpts) {
        TrackRepository.removeTracks(wpts);
        runOnUiThread(() -> reloadIfAlive());
    }

    /**
     * Called on the main thread after the altitude task succeeds; the result is not read, the list
     * is re-read instead.
     */
    public final void onAltitudeOk(Track result) {
        safeToast(R.string.altitude_ok, 1);
        dismissProgressDialog();
        reloadList();
    }

    public final void onAltitudeError(Throwable e) {
        dismissProgressDialog();
        safeToast(R.string.err_altitude, 3);
    }

    /**
     * Wraps the checked waypoints as markers of a temporary Track so the track altitude task can
     * process them. The rb_dem radio gives the force flag and the alternative radio the second
     * flag.
     */
    public final void confirmAltitudeDialog(View dialogView, RadioButton rbu, DialogInterface dialog, int which) {
        final RadioButton rb = dialogView.findViewById(R.id.rb_dem);
        final Track tt = new Track();
        final ArrayList<MapOverlayItem> li = new ArrayList<>();
        for (int x = 0, xc = selection.size(); x < xc; x++) {
            final WaypointItem w = (WaypointItem) selection.valueAt(x);
            if (w.selected) li.add(w.waypoint);
        }
        tt.setMarkers(li);
        final boolean force = rb.isChecked();
        final boolean alt = rbu.isChecked();
        // The work runs on a background scheduler and results return on the main thread;
        // cancelling the progress dialog disposes the subscription.
        final Disposable task = createDemTask(tt, force, alt)
                .subscribeOn(ThreadSchedulers.background())
                .observeOn(MainScheduler.mainThread())
                .subscribe(result -> onAltitudeOk(result),
                        e -> onAltitudeError(e));
        displayProgressDialog(getString(R.string.proceso_largo), dial -> task.dispose(), false);
    }

    @Override
    public void collectTracks(ArrayList list, ArrayList groups) {
        for (final Track t : (ArrayList<Track>) list) {
            t.setGroup(folderName);
            TrackRepository.removeTrackList(t.getMarkers());
        }
    }

    @Override
    public void refreshList() {
    }
//-----------ADAPTER--------------------------------------------------------------------------//

    public final class WaypointAdapter extends RecyclerView.Adapter {
        /**
         * All the format strings are built once in the constructor from resources and the
         * configured altitude unit.
         */
        public final LayoutInflater inflater;
        public final String dateFormat;
        public final String trackFormat;
        public final String distanceFormat;
        public final String altFormat;
        /**
         * Shared with the activity: bindItem, toggleSelectAll and collectIdsAndLaunch all move
         * this same cursor.
         */
        public Cursor cursor;

        public WaypointAdapter(LayoutInflater inflater, Cursor cursor) {
            dateFormat = getString(R.string.date2) + " %s";
            trackFormat = getString(R.string.track) + ": %s";
            distanceFormat = getString(R.string.distancia_to) + " %s";
            // One decimal with grouping, followed by the unit; for example 1234.56 becomes
            // "1,234.6" plus the unit, with the separators of the default locale.
            altFormat = getString(R.string.alt) + ": %,.1f " + aplicacion.config.altUnit;

            this.cursor = cursor;
            this.inflater = inflater;
        }

        @Override
        public int getItemCount() {
            // Reports zero rows while no cursor is set, for example before the first load or after
            // a reset.
            return cursor != null ? cursor.getCount() : 0;
        }

        public Cursor getCursor() {
            return cursor;
        }

        /**
         * The checkbox tag holds the row's item; its flag is updated and the map entry is added or
         * removed to match.
         */
        public final void onCheckChanged(CompoundButton buttonView, boolean isChecked) {
            WaypointItem w = (WaypointItem) buttonView.getTag();
            w.selected = isChecked;
            if (isChecked) {
                selection.put(w.waypoint.trackId, w);
            } else {
                selection.remove(w.waypoint.trackId);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ViewHolder) holder, position);
        }

        /**
         * Positions the shared cursor, reads the waypoint, and builds a new WaypointItem on each
         * bind; that item's selected flag drives the checkbox.
         */
        public void bindItem(final ViewHolder holder, int position) {

            cursor.moveToPosition(position);
            MapOverlayItem t = dbHelper.readWaypoint(cursor);

            WaypointItem w = createItem(t, nameCache);
            // Tagging the row lets deleteTrackAsync find the item later from the swiped holder.
            holder.itemView.setTag(w);
            holder.nameView.setText(t.getTitle());
            holder.typeView.setText(w.type);
            holder.dateView.setText(String.format(dateFormat, w.dateText));
            holder.timeView.setText(String.format(trackFormat, w.trackName));
            holder.distView.setText(String.format(distanceFormat, w.distance));
            holder.altView.setText(String.format(altFormat, t.altitude * aplicacion.config.altFactor));
            // In single mode no checkboxes are shown, so rows cannot be added to the selection
            // from the list.
            if (single) {
                holder.checkBox.setVisibility(View.GONE);
            } else {
                // Removing the listener first stops a recycled row's previous listener from firing
                // when setChecked restores this item's state.
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setChecked(w.selected);
                holder.checkBox.setTag(w);
                holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckChanged(buttonView, isChecked));
            }
            // The icon bitmap is built lazily when the waypoint has none yet.
            if (t.bitmap == null) {
                t.refresh(true);
            }
            // Items that are MapInfo with a positive id get a tinted icon next to the name; other
            // rows clear it so a recycled row does not keep it.
            if (t instanceof MapInfo && ((MapInfo) t).getId() > 0) {
                holder.nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(DrawableUtils.getTintedDrawable(R.drawable.botones_osm, aplicacion.config.accentColor), null, null, null);
            }
            else holder.nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            holder.iconView.setImageBitmap(t.bitmap);

            // A tap opens the item popup anchored to the row.
            holder.itemView.setOnClickListener(v -> onItemClicked(holder, v));
        }

        public final void onItemClicked(ViewHolder holder, View v) {
          showItemPopup(holder.itemView);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder viewHolder = new ViewHolder(inflater.inflate(R.layout.waypoints2_list_item, parent, false));
            final View itemView = viewHolder.itemView;
            viewHolder.nameView = ((TextView) itemView.findViewById(R.id.NombreTrack));
            viewHolder.nameView.setTypeface(AppFonts.typeface);
            viewHolder.typeView = ((TextView) itemView.findViewById(R.id.TipoTrack));
            viewHolder.dateView = ((TextView) itemView.findViewById(R.id.FechaTrack));
            viewHolder.distView = ((TextView) itemView.findViewById(R.id.DistTrack));
            viewHolder.timeView = ((TextView) itemView.findViewById(R.id.TimeTrack));
            viewHolder.altView = ((TextView) itemView.findViewById(R.id.AltTrack));
            viewHolder.checkBox = ((CheckBox) itemView.findViewById(R.id.checkBox));
            viewHolder.iconView = (ImageView) itemView.findViewById(R.id.IV_1);
            return viewHolder;
        }

        /**
         * Confirms a swipe deletion. The dialog cannot be dismissed without a button, so one of
         * the two handlers runs: yes deletes, no rebinds the row so it slides back.
         */
        public void confirmDelete(RecyclerView.ViewHolder holder, int position) {
            new AlertDialogBuilder.Builder(holder.itemView.getContext()).
                    setMessage(R.string.delete_wps).
                    setPositiveButton(R.string.yes, (dialog, which) -> deleteTrackAsync(holder, dialog, which)).
                    setType(3).
                    setNegativeButton(R.string.no, (dialog, which) -> onDeleteCancelled(holder, dialog, which)).
                    setCancelable(false).
                    create().
                    show();

        }

        /**
         * Reads the item from the row tag set in bindItem and deletes it on a worker thread.
         */
        private void deleteTrackAsync(RecyclerView.ViewHolder holder, DialogInterface dialog, int which) {
            final WaypointItem w = (WaypointItem) holder.itemView.getTag();
            if (w != null && w.waypoint != null) {
                Aplicacion.instance.showMessage(R.string.proceso_largo, 0, 4);
                aplicacion.getWorkerExecutor().submit(() -> deleteTrack(w));
            }

        }

        /**
         * Runs on a worker thread; the reload is posted to the UI thread.
         */
        public final void deleteTrack(WaypointItem w) {
            TrackRepository.removeTrackInBackground(w.waypoint);
            runOnUiThread(() -> refreshAfterDelete());
        }

        public final void refreshAfterDelete() {
            if (destroyed || isFinishing()) return;
            reloadList();
        }

        /**
         * Rebinding the swiped position puts the row back in view.
         */
        public final void onDeleteCancelled(RecyclerView.ViewHolder holder, DialogInterface dialog, int which) {
            notifyItemChanged(holder.getAdapterPosition());
        }

        /**
         * Replaces the cursor reference and rebinds all rows.
         */
        public void swapCursor(final Cursor cur) {
            this.cursor = cur;
            notifyDataSetChanged();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView nameView, typeView, dateView, altView, distView, timeView;
            public CheckBox checkBox;
            public ImageView iconView;

            public ViewHolder(View v) {
                super(v);
            }

        }
    }

    /**
     * Joins clauses with AND in a fixed order: folder, search filter, extra filter, track id,
     * distance box. Bound arguments are added in the same order as their placeholders; for example
     * folder "A" and query "x" give "poifolder=? AND (UPPER(poiname) like ? OR UPPER(poidescr)
     * like ? )" with arguments A, %X%, %X%.
     */
    public final void reloadList() {
        final Bundle arguments = new Bundle();
        final StringBuilder selection = new StringBuilder();
        final ArrayList<String> whereArgs = new ArrayList<>();

        // Ordering ignores case; without a sort column the loader gets no ordering.
        if (sortColumn != null)
            arguments.putString("orderby", sortColumn + " COLLATE NOCASE" + (ascending ? " ASC" : " DESC"));

        // The folder value "---" stands for all folders, so no folder clause is added.
        if (!"---".equals(folderName)) {
            selection.append("poifolder");
            selection.append("=?");
            whereArgs.add(folderName);
        }

        if (filterClause != null && !filterClause.isEmpty()) {
            selection.append(selection.length() > 0 ? " AND " : "");
            selection.append(filterClause);
            whereArgs.addAll(filterArgs);
        }

        if (extraSelection != null && !extraSelection.isEmpty()) {
            selection.append(selection.length() > 0 ? " AND " : "");
            selection.append(extraSelection);
        }
        // The track id is written into the text rather than bound, so no argument is added for it.
        if (trackId > -1) {
            selection.append(selection.length() > 0 ? " AND " : "");
            selection.append("poitrack");
            selection.append("='");
            selection.append(trackId);
            selection.append("'");
        }

        // Adds a box of lat ± latSpan and lon ± lonSpan. For example lat 40 with span 0.009 gives
        // poilat>'39.991' and poilat<'40.009'.
        if (maxDistance < Double.MAX_VALUE) {
            selection.append(selection.length() > 0 ? " AND " : "");
            selection.append("poilat");
            selection.append(">'");
            selection.append(lat - latSpan);
            selection.append("' ");
            selection.append(" AND ");
            selection.append("poilat");
            selection.append("<'");
            selection.append(lat + latSpan);
            selection.append("' ");
            selection.append(" AND ");
            selection.append("poilon");
            selection.append(">'");
            selection.append(lon - lonSpan);
            selection.append("' ");
            selection.append(" AND ");
            selection.append("poilon");
            selection.append("<'");
            selection.append(lon + lonSpan);
            selection.append("' ");
        }
        // The selection is stored even when empty, so the loader receives an empty string.
        arguments.putString("selection", selection.toString());

        // The arguments key is left out when there are none, so onCreateLoader reads null.
        if (!whereArgs.isEmpty())
            arguments.putStringArray("whereargs", whereArgs.toArray(new String[0]));

        // Each call restarts the single list loader with the arguments built above.
        getSupportLoaderManager().restartLoader(0, arguments, this);
    }

    /**
     * Load all tracks
     */
    public final void startLoadingTracks() {
        // Runs on the worker executor and checks the cancelled flag after loading, so a cancelled
        // dialog leaves the name cache unfilled.
        final GeocodeTask task = new GeocodeTask() {
            @Override
            public void run() {
                final ArrayList<Track> list = TrackDbHelper.loadAllTracks(false, false);
                if (cancelled) return;
                for (Track track : list) {
                    // Maps each track id to its base name; createItem uses this cache for the
                    // track name of each row.
                    ActivityWaypoints2.this.nameCache.put(track.trackId, track.getBaseName());
                }
                ActivityWaypoints2.this.runOnUiThread(() -> applyResults());
            }

            private void applyResults() {
                // The dialog is dismissed before the destroyed check, so it closes even when the
                // screen is going away.
                ActivityWaypoints2.this.dismissProgressDialog();
                if (ActivityWaypoints2.this.destroyed || ActivityWaypoints2.this.isFinishing()) {
                    return;
                }
                final SharedPreferences settings = PreferenceStore.getPreferences();
                // On first use the defaults are mode 1 with the flag set, which sorts by "poitime"
                // in descending order.
                sortMode = settings.getInt("__wptsortmode", 1);
                sortModeFlag = settings.getBoolean("__wpssm_i", sortMode == 1);
                // applySort ends with reloadList, which starts the first query.
                applySort(sortMode, sortModeFlag);

                // The static flag is cleared before the check so it runs only once.
                if (ActivityWaypointsBase.pendingFileCheck) {
                    ActivityWaypointsBase.pendingFileCheck = false;
                    ActivityWaypoints2.this.checkFileManager();
                }
            }
        };
        // Cancelling this dialog cancels the task and closes the screen.
        displayProgressDialog(getString(R.string.proceso_largo), dialog -> cancelTaskAndFinish(task, dialog), false);
        aplicacion.getWorkerExecutor().submit(task);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The help item is hidden, although onMenuAction still handles its id.
        getMenuInflater().inflate(R.menu.selection_wpt2_l, menu);
        menu.findItem(R.id.menu_help).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        pendingTask = null;
        selection.clear();
        nameCache.clear();
        if (dbHelper != null) {
            WaypointDbHelper.release();
            dbHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public void searchWaypoints(String query) {
        if (query == null || query.isEmpty()) {
            filterClause = null;
            filterArgs = null;
        } else {
            final String value = "%" + query.toUpperCase() + "%";
            filterClause = "(UPPER(poiname) like ? OR UPPER(poidescr) like ? )";
            filterArgs = new ArrayList<>();
            filterArgs.add(value);
            filterArgs.add(value);
        }
        reloadList();
    }

    @Override
    public void configureShowcase(uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence sequence) {
        final String exit = getString(R.string.exit2);
        final String next = getString(R.string.next);
        final String title = getString(R.string.title_button_wpt);
        sequence.c(findViewById(R.id.menu_lista_wpts), title,
                getString(R.string.h_selected_wpts), next, exit);
    }
}
