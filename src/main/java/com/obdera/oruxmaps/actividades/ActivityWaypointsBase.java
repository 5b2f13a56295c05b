/*
 * Abstract base activity for screens that list waypoints. It reads an optional reference position,
 * track id, POI ids and a single-waypoint flag from the launching intent, then binds the toolbar,
 * list and folder controls before handing off to the subclass through setupContent. Toolbar items,
 * tagged buttons, the navigation menu dialog and the options dialog all turn taps into integer
 * action codes that go to the subclass's onMenuAction. File import, waypoint detail lookup, DEM
 * elevation and batch upload/delete/sync run on aplicacion.mainExecutor, then return to the UI
 * thread after checking that the activity is still alive. Picked waypoint or route ids go back to
 * the caller as long arrays through setResult.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;

import unnamed.BaseDialogFragment;
import unnamed.CustomDialog;
import unnamed.DistanceFormatter;
import unnamed.DrawableUtils;
import unnamed.ExportUtils;
import unnamed.FileUtils;
import unnamed.GeocodeTask;
import unnamed.GeoUtils;
import unnamed.ListPopup;
import unnamed.MapOverlayItem;
import unnamed.MessageDialog;
import unnamed.ObservableSingle;
import unnamed.PopupMenuItem;
import unnamed.AppEvent;
import unnamed.AppEventListener;
import unnamed.ChoiceDialog2;
import unnamed.PreferenceStore;
import unnamed.ShowcaseText;
import unnamed.SingleEmitter;
import unnamed.StringUtils2;
import unnamed.ThemedContext;
import unnamed.Track;
import unnamed.TrackImporter;
import unnamed.TrackNameCache;
import unnamed.TrackProcessor;
import unnamed.TrackRepository;
import unnamed.TrackShareUtils;
import unnamed.WaypointBatch;
import unnamed.WaypointListViews;
import unnamed.WptFilterUtils;

/**
 * Base class for activities managing waypoint lists.
 */
public abstract class ActivityWaypointsBase extends MiSherlockFragmentActivity {

    /**
     * Set at the very start of onCreate, before the app-started check, so it is true even when
     * that instance finishes at once; static, so it stays true for every later instance.
     */
    public static boolean initialized; //a flag to know if waypoint manager has been called

    /** When set, the next list load runs the file manager check once and clears it. */
    public static boolean pendingFileCheck;

    // App event subscription
    public final AppEventListener eventListener = this::onAppEvent;

    // View bindings
    public TextView titleView;
    public View progressContainer;
    public RecyclerView recyclerView;
    public Button folderButton;

    // Waypoint selection / menu related
    public WaypointItem selectedItem;
    public ListPopup popup;
    /**
     * Sends taps on tagged views to onClickTag, which reads the view's Integer tag as an action
     * code for onMenuAction.
     */
    public final View.OnClickListener clickListener = this::onClickTag;

    // Grid/recyclerView
    public GridLayoutManager layoutManager;
    /**
     * Re-read from the grid_column_count resource on each configuration change, but only once a
     * subclass has set layoutManager.
     */
    public int gridColumns;

    // Folder control
    public boolean canManageFolders;
    /**
     * Comes from StringUtils2.getFolderKey("_w"); its display name is shown on folderButton cut to
     * 16 characters, ellipsis included.
     */
    public String folderName;

    // Location context
    public double lat;
    public double lon;
    /**
     * Taken from the "dist" extra, defaulting to Double.MAX_VALUE when absent.
     */
    public double maxDistance = Double.MAX_VALUE;

    /**
     * -1 when the intent has no "track" extra; any value above -1, or a non-null poiIds, hides the
     * import button in the navigation menu.
     */
    public Long trackId;
    public long[] poiIds;
    /**
     * From the "single" extra; selects the reduced menu layout and a one-entry item popup whose
     * action is always 2 (add to route).
     */
    public boolean single;

    /**
     * A waypoint name cache; createItem takes the cache as a parameter and looks up names by
     * waypoint.trackId.
     */
    public TrackNameCache nameCache = new TrackNameCache();

    // Model for items shown in the waypoint lists
    public static class WaypointItem implements WptFilterUtils.WptItem {


        /**
         * Name from MapOverlayItem's type table entry for waypoint.zoomLevel; createItem stores ""
         * when that name is null.
         */
        public String type;
        public MapOverlayItem waypoint;
        /**
         * Stays 0 when no reference position is known; distanceText is then "".
         */
        public double distance;
        public boolean selected;
        public String dateText;
        public String distanceText;
        public String trackName;
        /**
         * Stays 0 when the waypoint has no date; dateText is then "".
         */
        public long dateMillis;

        @Override
        public String getType() {
            return type;
        }

        @Override
        public MapOverlayItem getWaypoint() {
            return waypoint;
        }


        @Override
        public boolean isSelected() {
            return selected;
        }

        @Override
        public double getDistance() {
            return distance;
        }

    }

    /**
     * A null list is ignored; otherwise the list is passed to TrackShareUtils.shareTracks with
     * false as the second argument.
     */
    public static void shareList(List list) {
        if (list != null) {
            TrackShareUtils.shareTracks(list, false);
        }
    }

    // ---- abstract hooks implemented by concrete waypoint list activities ----

    public abstract int getLayoutId();

    /**
     * Called as the last step of onCreate, and again with null when the map picker (request 767)
     * returns a result intent.
     */
    public abstract void setupContent(Bundle savedInstanceState);

    /**
     * Called when request 19 or 777 (the folders manager) returns, whatever the result code.
     */
    public abstract void refreshList();

    /**
     * Called on each WAYPOINTS_CHANGED event while resumed and after each batch operation started
     * by runOperation.
     */
    public abstract void refreshAdapter();

    /**
     * Must not return null: runOperation calls isEmpty on the result straight away.
     */
    public abstract ArrayList getSelectedItems();

    public abstract boolean isInRoute(long id);

    /**
     * Receives the small action codes from dialogs and tagged views, toolbar menu item ids, and
     * resource ids such as R.id.menu_help and the OSM button ids, so implementations must handle
     * both kinds.
     */
    public abstract boolean onMenuAction(int actionId);

    /**
     * Called once per imported file or URI with the importer's result; implementations append to
     * out, which collects results across every file in one import.
     */
    public abstract void collectTracks(ArrayList trackIds, ArrayList out);

    public abstract void addWaypoints(ArrayList waypoints);

    public abstract void searchWaypoints(String query);

    public abstract void onWptCreated(Intent data);

    public abstract void showDialogById(int id, Object data);

    // Menu opened from the toolbar navigation button
    public static class WaypointMenuDialog extends BaseDialogFragment {
        public final View.OnClickListener clickListener = this::onButtonClick;

        /**
         * Dismisses first, so the menu closes even when the button has no tag or the fragment is
         * already detached from its activity.
         */
        private void onButtonClick(View view) {
            dismissAllowingStateLoss();
            Object tag = view.getTag();
            ActivityWaypointsBase activity = (ActivityWaypointsBase) getActivity();
            if (activity != null && tag != null) {
                activity.onMenuAction((Integer) tag);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            // Arguments are always set by showWaypointMenu; "single" picks the single layout,
            // otherwise config.killed chooses between the full and lite layouts.
            boolean single = getArguments().getBoolean("single");
            LayoutInflater inflaterlocal = LayoutInflater.from(new ThemedContext(Aplicacion.instance, Aplicacion.instance.config.themeId));
            View root = inflaterlocal.inflate(single?R.layout.botones_wptlist_single : !Aplicacion.instance.config.killed? R.layout.botones_wptlist: R.layout.botones_wptlist_lite, container, false);
            // Each button's tag becomes the action code passed to onMenuAction, for example 3 for
            // delete and 5 for show on map.
            bindButton(root, R.id.bt_eliminar, 3, clickListener);
            bindButton(root, R.id.bt_ver_mapa, 5, clickListener);
            bindButton(root, R.id.bt_ver_mapa_ruta, 4, clickListener);
            bindButton(root, R.id.bt_exportar, 2, clickListener);
            bindButton(root, R.id.bt_ver_mapa_capa, 17, clickListener);
            bindButton(root, R.id.bt_mass_mod, 1, clickListener);
            bindButton(root, R.id.bt_search, 15, clickListener);
            bindButton(root, R.id.bt_filter, 12, clickListener);
            bindButton(root, R.id.bt_mod_alt, 16, clickListener);
            bindButton(root, R.id.bt_help, R.id.menu_help, clickListener);
            bindButton(root, R.id.bt_sort, 13, clickListener);
            bindButton(root, R.id.bt_share, 188, clickListener);
            // The four OSM buttons are bound only when config.killed is false, the device runs API
            // 26 or later and the "show_osm" preference is true; each uses its own view id as its
            // action code.
            if (!Aplicacion.instance.config.killed && android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.O
                    && PreferenceStore.getPreferences(Aplicacion.instance.config.preferencesName).getBoolean("show_osm", false)) {
                bindButton(root, R.id.bt_up_osm, R.id.bt_up_osm, clickListener);
                bindButton(root, R.id.bt_sync_osm, R.id.bt_sync_osm, clickListener);
                bindButton(root, R.id.bt_del_osm, R.id.bt_del_osm, clickListener);
                bindButton(root, R.id.bt_import_osm, R.id.bt_import_osm, clickListener);
            }
            // showImport defaults to true, so the import button (action 14) is hidden only when
            // showWaypointMenu put false, meaning a track id or POI ids were given.
            if (getArguments() != null && !getArguments().getBoolean("showImport", true))
                root.findViewById(R.id.bt_import).setVisibility(View.GONE);
            else
                bindButton(root, R.id.bt_import, 14, clickListener);
            return root;
        }
    }

    /**
     * Collects a comment and runs operation 0 (batch upload) on the selected waypoints with it.
     */
    public void showDescriptionDialog() {

        View root = View.inflate(this, R.layout.et_name, null);
        ((TextInputLayout) root.findViewById(R.id.ti)).setHint(R.string.om_comentar);
        EditText output = root.findViewById(R.id.et_value);


        new CustomDialog.Builder(this)
                .setView(root)
                .setTitle(R.string.add_comment)
                .setPositiveButton(R.string.ok, (dialog1, which) -> onDescriptionEntered(output, dialog1, which))
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    public final void onDescriptionEntered(EditText output, DialogInterface dialog1, int which) {
        String msg = output.getText().toString().trim();
        // An empty or whitespace-only entry is sent as "--", so the batch never receives an empty
        // string.
        runOperation(0, msg.isEmpty() ? "--" : msg);
    }

    public void showOptionsDialog() {
        // The order of the entries fixes the mapping in onOptionSelected: sort → 13, search → 15,
        // filter → 12.
        String[] list = {getString(R.string.sort_wpts), getString(R.string.search_wpts), getString(R.string.filter_wpts)};

        new ChoiceDialog2().show(this,
                (dialog, choice) -> onOptionSelected(dialog, choice),
                list, getString(R.string.options));
    }

    /**
     * Any choice outside 0–2 does nothing.
     */
    public final void onOptionSelected(DialogInterface dialog, int choice) {
        switch (choice) {
            case 0:
                onMenuAction(13);
                break;
            case 1:
                onMenuAction(15);
                break;
            case 2:
                onMenuAction(12);
                break;
        }
    }

    /**
     * Asks for confirmation; sharing happens only if the positive action of the dialog runs.
     */
    public void showShareDialog(final List list) {
        MessageDialog dialog = MessageDialog.create(R.string.options,
                R.string.share_wpts,
                true);
        dialog.setPositiveAction(() -> shareList(list));
        dialog.show(getSupportFragmentManager(), "dialog_share", true);
    }

    // ---- lifecycle ----

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so it holds even if finishIfAppNotStarted ends this activity
        // on the next lines.
        initialized = true;
        super.onCreate(savedInstanceState,aplicacion.config.themeId);
        if (finishIfAppNotStarted())
            return;
        Intent intent = getIntent();
        lat = intent.getDoubleExtra("lat", Double.NaN);
        lon = intent.getDoubleExtra("lon", Double.NaN);
        // -1 marks "no track"; showWaypointMenu and related checks treat only values above -1 as a
        // real track id.
        trackId = intent.getLongExtra("track", -1L);
        poiIds = intent.getLongArrayExtra("poiss");
        maxDistance = intent.getDoubleExtra("dist", Double.MAX_VALUE);
        single = intent.getBooleanExtra("single", false);

        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(getLayoutId());
        // ↓↓↓ set toolbar
        Toolbar _toolbar = findViewById(R.id.toolbar);
        _toolbar.setNavigationIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_navigation_menu,aplicacion.config.navigationIconColor));
        setSupportActionBar(_toolbar);
        setActionBar();
        // The navigation icon opens WaypointMenuDialog instead of acting as the usual Up
        // navigation.
        _toolbar.setNavigationOnClickListener(this::showWaypointMenu);
        // ↓↓↓ set title
        titleView = findViewById(R.id.Tv_nombre);
        titleView.setText(R.string.waypoints);
        // ↓↓↓ set progress spinner
        progressContainer = findViewById(R.id.progressContainer);
        // ↓↓↓ set list
        recyclerView = findViewById(android.R.id.list);
        new me.zhanghai.android.fastscroll.FastScrollerBuilder(recyclerView).useMd2Style().build();
        // ↓↓↓set folder
        folderButton = findViewById(R.id.folder);

        // ↓↓↓ set button
        Button _button1 = findViewById(R.id.bt_midata);
        // Tag 10 makes a tap call onMenuAction(10) through onClickTag.
        _button1.setTag(10);
        _button1.setVisibility(View.VISIBLE);
        _button1.setOnClickListener(clickListener);

        Drawable icon = DrawableUtils.getTintedDrawable(R.drawable.carpeta_abierta,aplicacion.config.iconColor);
        // setCompoundDrawablesRelative keeps the drawable's own bounds, so these half-size bounds
        // set the shown size: a 48 px icon is drawn at 24 × 24.
        icon.setBounds(0, 0, (int)(icon.getIntrinsicWidth()*0.5), (int)(icon.getIntrinsicHeight()*0.5));
        ScaleDrawable sd = new ScaleDrawable(icon, 0, 0.5f, 0.5f);
        folderButton.setCompoundDrawablesRelative(sd.getDrawable(),null,null,null);
        folderButton.setOnClickListener(this::onFolderButtonClick);
        folderName = StringUtils2.getFolderKey("_w");
        // StringUtils.abbreviate caps the label at 16 characters including "…", so a 20-character
        // name shows as its first 15 characters plus "…".
        folderButton.setText(StringUtils.abbreviate(StringUtils2.getDisplayName(folderName),"…",16));
        findViewById(R.id.new_folder).setOnClickListener(this::onNewFolderClick);
        // Runs last so the subclass sees every base view and field, including lat/lon and single,
        // already set.
        setupContent(savedInstanceState);


    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Search queries are first saved to recent suggestions under
        // MySuggestionProvider.AUTHORITY, then passed to the subclass.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            String query2 = intent.getStringExtra(SearchManager.QUERY);
            SearchRecentSuggestions suggestions  = new SearchRecentSuggestions(this,
                    MySuggestionProvider.AUTHORITY, 1);
            suggestions.saveRecentQuery(query2,null);
            searchWaypoints(query);

        }
    }

    // Handles results from pickers, file importers, and WPT creation
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Request codes: 9 from the edit popup entry, 777 from the folders manager, 767 from the
        // map picker, 29 from pickFile.
        switch (requestCode) {
            case 9:
                onWptCreated(intent);
                break;
            case 19:
            case 777:
                refreshList();
                break;
            case 767:
                // The map picker result is acted on only when an intent came back; its result code
                // is not checked.
                if (intent!=null){
                    setupContent(null);
                }
                break;
            case 29:
                // File picks are handled only on RESULT_OK; FileUtils then calls handleFilePicks
                // with either paths or URIs plus names.
                if (resultCode==Activity.RESULT_OK) {
                    FileUtils.getSelectedFiles(intent,this::handleFilePicks);
                }
                break;
        }
    }
    /**
     * A non-null picks list means file paths were chosen; otherwise uris and names are used. An
     * empty list starts nothing and shows no message.
     */
    private void handleFilePicks(List picks, List uris, List names) {
        if(picks != null) {
            if (!picks.isEmpty()) {
                Aplicacion.instance.showMessage(R.string.proceso_largo, 0, 4);
                loadFilesAsyncTask((String[]) picks.toArray(new String[0]), null, null);
            }
        } else {
            if (!uris.isEmpty()) {
                Aplicacion.instance.showMessage(R.string.proceso_largo, 0, 4);
                loadFilesAsyncTask(null, (Uri[]) uris.toArray(new Uri[0]), (String[]) names.toArray(new String[0]));
            }
        }
    }

    /**
     * Moves the import onto aplicacion.mainExecutor so file parsing never blocks the UI thread.
     */
    public void loadFilesAsyncTask(String[] filePaths, Uri[] uris, String[] names) {
        aplicacion.mainExecutor.submit(() -> {
            loadFilesAsync(filePaths, uris, names);
        });
    }

    /**
     * A single Track is reused for every file; its markers are cleared before each load so one
     * file's waypoints are not carried into the next.
     */
    public final void loadFilesAsync(final String[] filePaths, final Uri[] uris, final String[] names) {

        final ArrayList result = new ArrayList();
        Track tr = new Track();
        if (filePaths != null) {
            for (final String filePath : filePaths) {
                tr.getMarkers().clear();
                ArrayList props = TrackImporter.loadFromFilePath(filePath, tr);
                collectTracks(props, result);
            }
        }

        if (uris != null && names != null) {
            // names is read by the same index as uris, so it must be at least as long as uris.
            int i = 0;
            for (final Uri uri : uris) {
                tr.getMarkers().clear();
                ArrayList props = TrackImporter.loadFromUri(uri, names[i++], true, tr, false);
                collectTracks(props, result);

            }
        }

        // If the activity was destroyed or is finishing, the collected results are dropped and
        // addWaypoints is never called.
        if (!destroyed && !isFinishing())
            runOnUiThread(() -> onFilesLoaded(result));

    }

    public final void onFilesLoaded(ArrayList result) {
        addWaypoints(result);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    // Checks orientation of the screen
        if (layoutManager != null) {
            gridColumns = getResources().getInteger(R.integer.grid_column_count);
            layoutManager.setSpanCount(gridColumns);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item id itself is the action code, so toolbar ids and the small dialog codes
        // share onMenuAction.
        return onMenuAction(item.getItemId());
    }

    public final void onClickTag(View v){
        Object tag = v.getTag();

        // Views without a tag are ignored; a tag that is not an Integer would fail the cast below.
        if (tag == null) return;

        onMenuAction((int) tag);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribed only while resumed; onPause unsubscribes the same listener instance, so
        // events that arrive while paused do not refresh the adapter.
        Aplicacion.instance.progressNotifier.subscribe(AppEvent.WAYPOINTS_CHANGED, eventListener);
    }


    @Override
    public void onPause() {
        // The popup is closed before pausing so it does not outlive the visible activity.
        dismissPopup();
        Aplicacion.instance.progressNotifier.unsubscribe(AppEvent.WAYPOINTS_CHANGED, eventListener);
        super.onPause();
    }

    /**
     * Errors from dismiss are swallowed, and the finally block clears popup either way, so calling
     * this twice is harmless.
     */
    public void dismissPopup() {
        if (popup != null) {
            try {
                popup.dismiss();
            } catch (Exception ignore) {
            } finally {
                popup = null;
            }
        }
    }

    private void onAppEvent(AppEvent e) {
        refreshAdapter();
    }

    public void showItemPopup(View view) {

        // The tapped view's tag must be a WaypointItem; without one no popup is shown.
        selectedItem = (WaypointItem) view.getTag();

        if (selectedItem == null) return;

        popup = new ListPopup(view);

        View.OnClickListener listener = this::onPopupItemClick;

        // In multi mode the string array is indexed against four icons, so it must have at most
        // four entries.
        String[] wptItemsSelectMenu = single?new String[]{getString(R.string.add_to_route)}:getResources().getStringArray(R.array.entries_list_wpt_select2);

        // ↓↓↓ build the menu
        int[] icons = single
            ? new int[] {R.drawable.botones_wpt_rutas}
            : new int[] {R.drawable.botones_bar_wpt, R.drawable.botones_edit, R.drawable.botones_wpt_rutas, R.drawable.botones_wpt_nav};
        for (int i = 0; i < wptItemsSelectMenu.length; i++) {
            PopupMenuItem item = new PopupMenuItem();
            item.setTitle(wptItemsSelectMenu[i]);
            item.setIcon(DrawableUtils.getTintedDrawable(icons[i], aplicacion.config.iconColor));
            item.setListener(listener);
            // In single mode the only entry maps to action 2 (add to route); otherwise the index
            // 0–3 matches the cases in onPopupItemClick.
            item.setValue(single?2:i);
            popup.addItem(item);
            popup.setGravity(3);
        }
        popup.show();

    }

    private void onPopupItemClick(View view) {

        // Guards against a tap after selectedItem was cleared.
        if (selectedItem == null) return;

        PopupMenuItem item = (PopupMenuItem) view.getTag();
        int action = (int) item.getValue();
        switch (action) {
            case 0: //details
                dismissPopup();
                startWaypointAction();
                break;
            case 1: //edit
                dismissPopup();
                Intent i = new Intent(this, ActivityWptCreation.class);
                // Edits through ActivityWptCreation with request code 9, so onActivityResult
                // passes the returned data to onWptCreated.
                i.putExtra("poi_id", selectedItem.waypoint.trackId);
                aplicacion.putExtra("track_to_edit", selectedItem.waypoint.group);
                startActivityForResult(i, 9);
                break;
            case 2: //add to route
                dismissPopup();
                // Returns a one-id array under "wpts" with result code 636, reusing the launching
                // intent, the same shape finishWithWaypoints uses.
                long[] selected = new long[]{selectedItem.waypoint.trackId};
                getIntent().putExtra("wpts", selected);
                setResult(636, getIntent());
                finish();
                break;
            case 3: //navigate
                dismissPopup();
                // Returns a one-id array under "ruta" with result code 575, unlike
                // finishWithRoute's 686.
                selected = new long[]{selectedItem.waypoint.trackId};
                getIntent().putExtra("ruta", selected);
                setResult(575, getIntent());
                finish();
                break;
            default:
                dismissPopup();
                break;
        }
    }

    /**
     * Shows a waypoint details dialog for the selected waypoint
     */
    public void startWaypointAction() {
        // Copies selectedItem into a local so a later selection cannot change which waypoint the
        // background task loads.
        final WaypointItem item = selectedItem;
        if (item == null) return;
        // This progress dialog is dismissed in showWaypointDialog once the lookup returns.
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.mainExecutor.execute(() -> loadWaypointDialogAsync(item));
    }

    public final void loadWaypointDialogAsync(final WaypointItem item) {
        // Runs on the executor thread; findTrack can return null, in which case no dialog is
        // shown.
        final MapOverlayItem overlayItem = TrackRepository.findTrack(item.waypoint.trackId, false);
        runOnUiThread(() -> showWaypointDialog(overlayItem, item));
    }

    public final void showWaypointDialog(MapOverlayItem overlayItem, WaypointItem item) {
        // Returns early if the activity is gone by the time the lookup finishes.
        if (destroyed || isFinishing()) return;

        dismissProgressDialog();

        // With a null lookup result only the progress dialog closes and nothing else is shown.
        if (overlayItem != null) {
            ScrollView sv = new ScrollView(this);
            LinearLayout ll = new LinearLayout(this);
            ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            sv.addView(ll);
            ll.addView(WaypointListViews.createReportView(this, overlayItem, 0, item.distanceText, Double.NaN, null));

            new CustomDialog.Builder(this)
                .setView(sv)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, null)
                .create().show();
        }
    }

    /**
     * Creates a task that adds DEM elevations to the waypoints of the supplied track.
     */
    public ObservableSingle<Track> createDemTask(final Track result, boolean download, boolean saveAfter) {
        // Work is deferred until the single is subscribed; the lambda hands its emitter to
        // loadWaypointsWithDem.
        return ObservableSingle.create(subscriber -> loadWaypointsWithDem(result, download, subscriber));
    }

    // Reloads the track's waypoints, adds DEM elevations and stores them
    public static void loadWaypointsWithDem(final Track result, boolean download, SingleEmitter subscriber) {
        // Re-reads every marker from TrackRepository by id and replaces the track's markers, so
        // elevations are added to the stored records, not the in-memory copies.
        List<Long> ids = new ArrayList<>();
        for (MapOverlayItem item : result.getMarkers()) {
            ids.add(item.trackId);
        }
        List<MapOverlayItem> items = TrackRepository.findTracks(ids,false);
        result.setMarkers(items);
        boolean ok;
        // download selects TrackProcessor.addDemElevation; otherwise addDemElevationFallback is
        // used.
        if (download) {
            ok = TrackProcessor.addDemElevation(result, false, true);
        } else {
            ok = TrackProcessor.addDemElevationFallback(result, false, true);
        }
        if (ok) {
            // Elevations are written back only when they were added and the subscriber has not
            // been disposed.
            if (!subscriber.isDisposed())
                TrackRepository.updateTracks(result.getMarkers());
        }
        // Success emits the updated track; failure emits an error whose message is "no dem".
        if (ok) {
            subscriber.onSuccess(result);
        } else {
            subscriber.onError(new RuntimeException("no dem"));
        }
    }

    /**
     * Operation 1 is a batch delete of the selected waypoints and takes no extra text.
     */
    public void deleteSelected() {
        runOperation(1, null);
    }

    /**
     * Collects a comment and runs operation 2 (batch sync) with it.
     */
    public void showOsmCommentDialog() {

        View root = View.inflate(this, R.layout.et_name, null);
        ((TextInputLayout) root.findViewById(R.id.ti)).setHint(R.string.om_comentar);
        EditText output = root.findViewById(R.id.et_value);


        new CustomDialog.Builder(this)
                .setView(root)
                .setTitle(R.string.add_comment)
                .setPositiveButton(R.string.ok, (dialog1, which) -> onOsmCommentEntered(output, dialog1, which))
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    public final void onOsmCommentEntered(EditText output, DialogInterface dialog1, int which) {
        String msg = output.getText().toString().trim();
        // Blank input becomes "--", as in onDescriptionEntered.
        runOperation(2, msg.isEmpty() ? "--" : msg);
    }

    /**
     * Operations: 0 upload with comment, 1 delete, 2 sync with comment; any other value does no
     * batch work but still dismisses the progress dialog and refreshes. With no selection a toast
     * is shown and nothing runs.
     */
    public void runOperation(int operation, String extra) {

        final ArrayList items = getSelectedItems();
        if (items.isEmpty()) {
            safeToast(R.string.no_osm_sel, 2);
            return;
        }

        final GeocodeTask task = new GeocodeTask() {

            private void finishUi() {
                // The adapter is refreshed only when the activity is neither destroyed nor
                // finishing.
                if (destroyed) return;
                if (isFinishing()) return;
                refreshAdapter();
            }

            @Override
            public void run() {
                WaypointBatch batch = new WaypointBatch();


                switch (operation) {
                    case 0:
                        batch.upload(items, extra);
                        break;
                    case 1:
                        batch.delete(items);
                        break;
                    case 2:
                        batch.sync(items,extra);
                        break;
                }

                dismissProgressDialog();
                runOnUiThread(this::finishUi);
            }
        };
        // Cancelling the progress dialog calls task.cancel().
        displayProgressDialog(getString(R.string.proceso_largo), dialog -> cancelTask(task, dialog), false);
        // ↓↓↓ send to execute
        aplicacion.mainExecutor.execute(task);
    }

    /**
     * The dialog argument is ignored; only the task is cancelled.
     */
    static public void cancelTask(GeocodeTask task, DialogInterface di) {
        task.cancel();
    }

    /**
     * Every element of list must be a WaypointItem; only their waypoint ids are passed to the
     * export, which then calls showShareDialog.
     */
    public void shareWaypoints(List list, boolean br) {
        ArrayList wids = new ArrayList();
        for (WaypointItem item : (List<WaypointItem>) list) {
            wids.add(item.waypoint.trackId);
        }
        ExportUtils.exportWaypoints(this, wids, br, true, this::showShareDialog);
    }

    /**
     * Builds one list row. With lat 40, lon 0 no distance is computed and distanceText is "",
     * since both coordinates must be non-zero.
     */
    public WaypointItem createItem(MapOverlayItem waypoint, TrackNameCache trackNames) {
        WaypointItem item = new WaypointItem();
        item.waypoint = waypoint;
        if (lat != 0 && lon != 0 && !Double.isNaN(lat) && !Double.isNaN(lon)) {
            double d = GeoUtils.distanceBetween(lat, lon, waypoint.latitude, waypoint.longitude);
            item.distanceText = DistanceFormatter.formatDistance(d);
            item.distance = d;
        } else {
            item.distanceText = "";
        }
        if (waypoint.date != null) {
            item.dateText = DistanceFormatter.formatDate(waypoint.date);
            item.dateMillis = waypoint.date.getTime();
        } else {
            item.dateText = "";
        }

        // Assumes the type table has an entry for this zoomLevel; only a null name is turned into
        // "".
        item.type = MapOverlayItem.getTypeTable().get(waypoint.zoomLevel).name;
        if (item.type == null) item.type = "";

        // Names are looked up only for ids above -1; unknown or missing names become "".
        if (waypoint.trackId > -1) {
            item.trackName = (String) trackNames.lookup(waypoint.trackId);
        }
        if (item.trackName == null) item.trackName = "";

        // Marks the item as selected when the subclass reports its id as already in the route.
        item.selected = isInRoute(waypoint.trackId);
        return item;
    }

    /**
     * Unboxes each Long into a long[] under "ruta" and returns result code 686; an empty list
     * shows a "nothing selected" message and keeps the activity open.
     */
    public void finishWithRoute(ArrayList ids) {
        if (!ids.isEmpty()) {
            int size = ids.size();
            long[] selected = new long[size];
            for (int i = 0; i < size; i++) {
                selected[i] = (Long) ids.get(i);
            }
            getIntent().putExtra("ruta", selected);
            setResult(686, getIntent());
            finish();
        } else {
            aplicacion.showMessage(R.string.nada_selec, 1, 2);
        }
    }

    /**
     * Like finishWithRoute, but uses "wpts" plus the "asoverlay" flag and result code 636.
     */
    public void finishWithWaypoints(ArrayList ids, boolean asOverlay) {
        if (!ids.isEmpty()) {
            int size = ids.size();
            long[] selected = new long[size];
            for (int i = 0; i < size; i++) {
                selected[i] = (Long) ids.get(i);
            }
            getIntent().putExtra("wpts", selected);
            getIntent().putExtra("asoverlay", asOverlay);
            setResult(636, getIntent());
            finish();
        } else {
            aplicacion.showMessage(R.string.nada_selec, 1, 2);
        }
    }

    private void onFolderButtonClick(View view) {
        // Dialog id 117 is handled by the subclass's showDialogById.
        showDialogById(117,null);
    }

    public void showTutorial() {
        // ↓↓↓ set showcaseview
        MaterialShowcaseSequence showCaseView = new MaterialShowcaseSequence(this);
        showCaseView.setConfig(ShowcaseText.createConfig(this));
        String msg_exit = getString(R.string.exit2);
        String msg_next = getString(R.string.next);
        // Subclass steps are added first, so the three base steps for bt_midata, the folder button
        // and the new-folder button come after them in the sequence.
        configureShowcase(showCaseView);
        showCaseView.b(findViewById(R.id.bt_midata),getString(R.string.h_custom_types),msg_next,msg_exit);
        showCaseView.b(folderButton,getString(R.string.h_select_folder),msg_next,msg_exit);
        showCaseView.b(findViewById(R.id.new_folder),getString(R.string.h_new_folder),msg_next,msg_exit);
        showCaseView.start();
    }

    private void onNewFolderClick(View view) {
        // Does nothing unless a subclass has set canManageFolders.
        if (!canManageFolders)
            return;
        // Request 777 makes onActivityResult call refreshList when the folders manager closes.
        startActivityForResult(new Intent(this, ActivityFoldersManager.class), 777);
    }

    private void showWaypointMenu(View tbCoord) {
        ActivityWaypointsBase.WaypointMenuDialog dialog = new WaypointMenuDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("single", single); // Will trim some options for single waypoints
        // The import button is hidden when the list is scoped to a track or to a given set of
        // POIs.
        if (trackId > -1 || poiIds != null)
            bundle.putBoolean("showImport", false);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "tag");
    }

    public void openMapPicker() {
        Intent intent = new Intent(this, ActivityMapOSM.class);
        intent.putExtra("cuadrado",false);
        // Request 767 leads to setupContent(null) when an intent comes back.
        startActivityForResult(intent, 767);
    }

    public void pickFile() {
        // The pattern is case-insensitive and DOTALL and matches names ending in one of the listed
        // extensions; the pick returns as request 29.
        FileUtils.chooseFile(this, aplicacion.config.importDir, 29,
                "(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson|jpeg|jpg|png|webp|gif|bmp)$", true);
    }

    /**
     * Adds the subclass's own tutorial steps to the sequence before showTutorial appends the
     * common ones.
     */
    public abstract void configureShowcase(MaterialShowcaseSequence showCaseView);

}
