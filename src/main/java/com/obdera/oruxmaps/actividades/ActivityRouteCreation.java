/*
 * Shows and edits the properties of one stored track. It loads the track named by the "track_id"
 * extra on a worker thread, binds its fields into the form, and writes the form back into a Track
 * when saving. The toolbar properties sheet, the options menu and the OK/cancel buttons all funnel
 * into handleMenuAction, which opens statistics, segments, waypoints, the editor, export, upload,
 * delete, 3D, altitude, simplify and route-matching flows. Child screens report back through
 * onActivityResult by request code, and server delete or upload replies arrive as Handler messages
 * that manageHandlerMessage reads according to requestType. Reprocessing runs as ObservableSingle
 * tasks that store a new track and rebind the form to it.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.api.format.RTFormat;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.ActivityGoogleFit;
import com.obdera.oruxmaps.actividades.integracion.ActivityIbpIndex;
import com.obdera.oruxmaps.actividades.integracion.ActivityMapMyTracks;
import com.obdera.oruxmaps.actividades.integracion.ActivityOsm2;
import com.obdera.oruxmaps.actividades.integracion.ActivitySicami;
import com.obdera.oruxmaps.actividades.integracion.ActivityStrava;
import com.obdera.oruxmaps.actividades.integracion.ActivityTrainingstagebuch;
import com.obdera.oruxmaps.modelo.form.FormManager;
import com.obdera.oruxmaps.workers.SicamiDeleteWorker;
import com.obdera.oruxmapsbeta.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import unnamed.AlertDialogBuilder;
import unnamed.TrackLogger;
import unnamed.ActivityUtils;
import unnamed.AlertDialog2;
import unnamed.BaseOptions;
import unnamed.BrouterSegments;
import unnamed.BuildFlags;
import unnamed.BaseDialogFragment;
import unnamed.ChoiceDialog2;
import unnamed.MapOverlayItem;
import unnamed.Credentials;
import unnamed.DateTimePickerDialog;
import unnamed.DeleteResponseParser;
import unnamed.DistanceFormatter;
import unnamed.Disposable;
import unnamed.DisposableBag;
import unnamed.DrawableUtils;
import unnamed.MediaItem;
import unnamed.IconEntry;
import unnamed.PolylineShape;
import unnamed.IbpInfo;
import unnamed.ListUtil;
import unnamed.InfoDialogs;
import unnamed.KeyboardUtils;
import unnamed.MainScheduler;
import unnamed.Map3dSupport;
import unnamed.ExportUtils;
import unnamed.MapDbGenerator;
import unnamed.MediaNoteEditor;
import unnamed.MessageDialog;
import unnamed.Track;
import unnamed.AuthTask;
import unnamed.Prefs;
import unnamed.RichTextEditors;
import unnamed.RouteCalculator;
import unnamed.RouteProvider;
import unnamed.RoutePlanner;
import unnamed.ServerRequestClient;
import unnamed.ServerTrackViewer;
import unnamed.ShareHelper;
import unnamed.ObservableSingle;
import unnamed.FormatSpinnerAdapter;
import unnamed.StringUtils2;
import unnamed.TextUtil;
import unnamed.ThemedContext;
import unnamed.ThreadSchedulers;
import unnamed.TrackImageRenderer;

import unnamed.TrackProcessor;
import unnamed.TrackDbHelper;
import unnamed.TrackRepository;
import unnamed.TrackShareUtils;
import unnamed.ColorNames;
import unnamed.UploadResponseParser;

public class ActivityRouteCreation extends MiSherlockFragmentActivity
{
    /**
     * Shared with progressHandler so the request client can deliver its server replies on this
     * activity's handler.
     */
    public final Handler handler = new ActivityHandler(this);
    public final ServerRequestClient progressHandler = new ServerRequestClient(handler);
    /**
     * Collects Rx subscriptions such as thumbnail rendering so that onDestroy can dispose them all
     * at once.
     */
    public final DisposableBag disposables = new DisposableBag();
    /**
     * Records which server request is in flight. manageHandlerMessage parses UPLOAD replies one
     * way and any other value as a delete reply, then resets it to NONE. confirmDeleteRemote sets
     * DELETE before sending, and onConnectionCancel resets it.
     */
    public enum RequestType { UPLOAD, DELETE, NONE }
    public RequestType requestType = RequestType.NONE;
    public EditText nameEdit, descrEdit, cityEdit;
    public RTEditText richDescr;
    public FormatSpinnerAdapter difficultySpinner, folderSpinner, trackTypeSpinner, coefSpinner;
    public String[] trackTypeNames;
    public RecyclerView coverflow;
    public Button timeButton, colorButton;
    /**
     * Flags reported back to the caller. cleanGlide is set after thumbnail rendering, or when
     * statistics return code 444, and is sent as clean_glide. waypointsMoved makes the save also
     * update the markers. refreshResult forces RESULT_OK on finish. exportEnd comes from the
     * export_end extra and triggers export and share after finishing.
     */
    public boolean cleanGlide = false, waypointsMoved, refreshResult, exportEnd;
    public boolean addAsKv;
    /**
     * track is the track bound to the form. pendingTrack holds a route-matched result while the
     * comparison map is open, so it can be offered again when request 898 returns.
     */
    public Track track, pendingTrack;
    public MediaNoteEditor mediaManager;
    public Menu optionsMenu;
    /**
     * Read from the rt_desc_in preference before setupViews runs. It decides whether the rich
     * editor or the plain descrEdit holds the description, both when binding and when saving.
     */
    public boolean richDescrEnabled = true;

    /**
     * Wired to the DEM box with rb1 as the alternative box and rb2 as the filter box. Checking DEM
     * clears the alternative. Unchecking DEM while the alternative is also clear checks the
     * filter. For example, with DEM on and the others off, unchecking DEM turns the filter on.
     */
    public static void mutualExclusionFirst(CheckBox rb1,CheckBox rb2, CompoundButton buttonView,boolean isChecked)
    {
        if (isChecked)       rb1.setChecked(false);
        else if (!rb2.isChecked() && !rb1.isChecked()) rb2.setChecked(true);
    }
    /**
     * Same rule wired to the alternative box, with rb1 as DEM. Checking it clears DEM, and
     * clearing it while DEM is also clear checks the filter box.
     */
    public static void mutualExclusionSecond(CheckBox rb1,CheckBox rb2, CompoundButton buttonView,boolean isChecked)
    {
        if (isChecked)       rb1.setChecked(false);
        else if (!rb2.isChecked() && !rb1.isChecked()) rb2.setChecked(true);
    }
    /**
     * These static bridges let lambdas and dialog callbacks reach cancellation and instance
     * methods through the exact parameter lists those callbacks require.
     */
    public static void cancelProgress(RouteCalculator cn,DialogInterface d){
        cn.cancel();
    }
    /**
     * Sort key for loadTrackTypes, so the type spinner is ordered alphabetically by type name.
     */
    public static String typeName(ColorNames.TrackTypeEntry rt) { return rt.name; }
    public static void cancelOperation(Disposable task,DialogInterface d){
        task.dispose();
    }
    /**
     * Lets nested classes and anonymous callbacks read the current track through an activity
     * reference.
     */
    public static Track trackOf(ActivityRouteCreation a){
        return a.track;
    }
    public static void applySegmentColor(ActivityRouteCreation _this, View button, int color){
        _this.setSegmentsColor(button,color);
    }
    public static void cancelSave(Disposable task,DialogInterface dialog){
        task.dispose();
    }
    public static void cancelLoading(AuthTask task,DialogInterface d){
        task.cancel();
    }

    public static void onTrackLoaded(ActivityRouteCreation _this, Track track) {
        _this.bindTrack(track);
    }

    /**
     * No-op handlers for the thumbnail subscription's error and completion, so a render failure
     * shows nothing.
     */
    public static void ignoreError(Throwable throwable){}
    public static void doNothing(){}
    public static void dispatchMenuAction(ActivityRouteCreation _this,int itemId){
        _this.handleMenuAction(itemId);
    }

    /**
     * Makes the given track current and copies it into every form widget, so setupViews and
     * mediaManager must already exist. The type spinner is matched by name because loadTrackTypes
     * sorts the names, so spinner indexes don't follow track.color. If no name matches, the
     * selection is left as it was. Menu items are updated here as well, since the menu may have
     * been built before the track loaded.
     */
    private void bindTrack(Track track) {
        this.track = track;
        track.removeEmptySegments();
        nameEdit.setText(track.getBaseName());
        if (richDescrEnabled) richDescr.setRichTextEditing(true,track.getDescription().trim());
        else descrEdit.setText(track.getDescription().trim());
        if(track.category!=null) cityEdit.setText(track.category);
        int folder = StringUtils2.folderIndex(track.group);
        folderSpinner.setSelection(folder);
        String tt = ColorNames.nameOf(track.color);
        for (int i = 0; i< trackTypeNames.length; i++){
            if (trackTypeNames[i].equals(tt)) {
                trackTypeSpinner.setSelection(i);
                break;
            }
        }
        difficultySpinner.setSelection(track.typeId);
        // The cast binds before the division: the integer part of scale, divided by 100, is the
        // coefficient index that saveFormFields encoded. For example, scale 200.8 gives (int)200.8
        // = 200, and 200 / 100 = 2.
        int coef = (int) track.scale / 100;
        coefSpinner.setSelection(coef);
        loadImages(coverflow);
        timeButton.setText(DateFormat.getDateTimeInstance().format(track.getCreatedDate()));
        if(!track.getSegments().isEmpty()){
            // Clearing the tint list lets the plain background colour show unaltered. A track
            // without segments hides the button's whole parent row instead.
            colorButton.setBackgroundTintList(null);
            colorButton.setBackgroundColor(track.getSegments().get(0).strokeColor);
        } else ((View) colorButton.getParent()).setVisibility(View.GONE);
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.bt_wpts).setVisible(!track.getMarkers().isEmpty());
            optionsMenu.findItem(R.id.bt_segments).setVisible(!track.getSegments().isEmpty());
        }
        mediaManager.replaceAll(track.getMediaItems());
    }

    /**
     * Order matters here. Preferences must be read before setupViews chooses the description
     * editor, and mediaManager must exist before loadTrack, because bindTrack fills it. An absent
     * track_id reaches the loader as -1, and a null load result finishes the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, aplicacion.config.pivotX);
        if (finishIfAppNotStarted()) return;
        long trackId = getIntent().getLongExtra("track_id", -1);
        exportEnd = getIntent().getBooleanExtra("export_end",false);
        loadPreferences();
        setupViews();
        mediaManager = new MediaNoteEditor(this);
        loadTrack(trackId);
    }

    /**
     * Reads the track on the application's worker executor, then hops back to the UI thread to
     * bind it. Cancelling the progress dialog cancels the task. onLoaded drops the result when the
     * task is flagged cancelled or the activity is destroyed or finishing. This method is also
     * called again after the segment list reports a change, so the form is rebuilt from the stored
     * copy.
     */
    public final void loadTrack(long trackId) {
        AuthTask task = new AuthTask(){
            private void onLoaded(Track enrich){
                if (cancelled || destroyed ||isFinishing()) return;
                dismissProgressDialog();
                if (enrich == null) finish();
                else {
                    onTrackLoaded(ActivityRouteCreation.this,enrich);
                }
            }
            @Override
            public void run() {
                Track enrich = TrackDbHelper.loadTrack(trackId,true,true,false);
                runOnUiThread(() -> onLoaded(enrich));
            }
        };
        displayProgressDialog(getString(R.string.proceso_largo), d -> cancelLoading(task,d), false);
        aplicacion.getWorkerExecutor().execute(task);
    }

    /**
     * Inflates the layout and creates the adapters, but binds no track data; bindTrack fills them
     * later. The folder listener keeps the raw folder keys, because onFolderSelected compares
     * those keys, not the display names, with track.group.
     */
    public final void setupViews() {
        setContentView(R.layout.activity_track_creation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_navigation_menu, aplicacion.config.fillColor));
        setSupportActionBar(toolbar);
        setActionBar();
        nameEdit = findViewById(R.id.Et_name);
        descrEdit = findViewById(R.id.Et_descr);
        cityEdit = findViewById(R.id.Et_ciudad);
        // Only one description editor is active. Either the rich editor is set up, or the plain
        // field Et_descrf is made visible.
        if (richDescrEnabled) richDescr = RichTextEditors.setup(this);
        else findViewById(R.id.Et_descrf).setVisibility(View.VISIBLE);
        loadTrackTypes();
        difficultySpinner = new FormatSpinnerAdapter(findViewById(R.id.sp_diff), getResources().getStringArray(R.array.entries_list_difficult),0);
        coefSpinner = new FormatSpinnerAdapter(findViewById(R.id.sp_coef), getResources().getStringArray(R.array.entries_list_hr_coef),0);
        String[] folders = StringUtils2.folderNames();
        String[] rawFolders = StringUtils2.folderKeys();
        folderSpinner=  new FormatSpinnerAdapter(findViewById(R.id.folder),folders,0);
        folderSpinner.setOnItemSelectedListener( itemId-> onFolderSelected(rawFolders,itemId));
        timeButton = findViewById(R.id.bt_time);
        colorButton = findViewById(R.id.color_picker_view);
        coverflow = findViewById(R.id.coverflow2);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        ActivityUtils.applyWindowStyle(this);
    }

    /**
     * Rebuilds trackTypeNames and the type spinner from ColorNames.getTrackTypes, sorted by name,
     * so spinner index i shows trackTypeNames[i]. A type whose icon is 0 gets
     * ColorNames.defaultIcons[0]. The spinner is recreated from scratch, so callers must restore
     * the selection themselves, as onActivityResult does for request 696.
     */
    public final void loadTrackTypes() {
        trackTypeNames = new String[ColorNames.getTrackTypes().size()];
        int[] trackTypeIcons = new int[trackTypeNames.length];

        ArrayList<ColorNames.TrackTypeEntry> trackTypesWithIcon = new ArrayList<>(ColorNames.getTrackTypes());

        trackTypesWithIcon.sort(Comparator.comparing(ActivityRouteCreation::typeName));
        int i =0;
        for (ColorNames.TrackTypeEntry entry : trackTypesWithIcon){
            trackTypeNames[i] = entry.name;
            trackTypeIcons[i] = entry.icon!=0? entry.icon : ColorNames.defaultIcons[0];
            i++;
        }
        trackTypeSpinner=  new FormatSpinnerAdapter(findViewById(R.id.Sp_TipoTrack),findViewById(R.id.Sp_TipoTrack_ti),trackTypeNames,trackTypeIcons,0);
    }

    private void loadPreferences() {
        SharedPreferences pref = Prefs.get(aplicacion.config.placeholder);
        addAsKv = pref.getBoolean("add_as_kv", false);
        richDescrEnabled = pref.getBoolean("rt_desc_in", true);
    }

    /**
     * Gathers image items from the track, then from each segment, then from each waypoint. That
     * order is also the order of click positions. With no images, the method returns before making
     * the carousel visible or setting an adapter.
     */
    public final void loadImages(RecyclerView coverflow) {
        coverflow.setLayoutManager( new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
        ArrayList<MediaItem> images = new ArrayList<>();
        for (MediaItem item : track.getMediaItems()){
            if (item.type == MediaItem.MediaType.IMAGEN) images.add(item);
        }
        for (PolylineShape segment : track.getSegments()){
            for (MediaItem item : segment.getMediaItems()){
                if (item.type == MediaItem.MediaType.IMAGEN) images.add(item);
            }
        }
        for (MapOverlayItem wpt : track.getMarkers()){
            for (MediaItem item : wpt.getMediaItems()){
                if (item.type == MediaItem.MediaType.IMAGEN) images.add(item);
            }
        }
        if (images.isEmpty()) return;
        coverflow.setVisibility(View.VISIBLE);
        ImageAdapter adapter = new ImageAdapter(this, images);
        adapter.setItemClickListener((v, position) -> onImageClicked(images, v, position));
        coverflow.setAdapter(adapter);
    }

    /**
     * The position indexes the same list the adapter was built from. The item is opened through
     * MediaItem.loadAsync with a null first argument and this activity.
     */
    public final void onImageClicked(ArrayList<MediaItem> finalImages, View v, int position) {
        MediaItem lit = finalImages.get(position);
        if (lit != null) lit.loadAsync(null,this);
    }

    /**
     * Opens a date-time picker seeded with the track's creation date, or with now when no track is
     * loaded. On confirmation the date is written to the track and shown on the clicked button. A
     * null date or a missing track is ignored. The new date is only in memory until a save.
     */
    public void setTime(View view) {
        DateTimePickerDialog dtd = new DateTimePickerDialog(this, new DateTimePickerDialog.DateTimeListener() {
            @Override
            public void onDateTimeSet(Dialog dialog, Calendar alarm, Date date, int repeatInterval, String repeatFrequency, String repeatSummary, int repeatButtonId, int repeatType, String repeatWeekDays, String weeklyRepeatSummary, int repeatEndType, int repeatEndCount, int repeatEndType1Year, int repeatEndType1Month, String repeatEndTypeSummary) {
                if (date==null || trackOf(ActivityRouteCreation.this) == null) return;
                trackOf(ActivityRouteCreation.this).setCreatedDate(date);
                Button time = (Button) view;
                time.setText(DateFormat.getDateTimeInstance().format(date));
            }
            @Override
            public void onCancel() {

            }
        });
        dtd.setShowTime(true);
        if(track !=null)  dtd.setDate(track.getCreatedDate());
        else dtd.setCalendar(Calendar.getInstance());
        dtd.display();
    }

    /**
     * Hands both tracks to the comparison map through application extras, "trck1" for the current
     * one and "trck2" for the candidate, and remembers the candidate. When request 898 returns,
     * whatever its result code, offerLoadTrack asks again whether to keep it.
     */
    public final void startDualMap(Track nuevo) {
        pendingTrack = nuevo;
        aplicacion.putExtra("trck2", nuevo);
        aplicacion.putExtra("trck1", track);
        Intent dm = new Intent(this, ActivityDualMap.class);
        dm.putExtra("dual", true);
        startActivityForResult(dm, 898);
    }

    /**
     * Asks whether to adopt the candidate track. Only acceptance acts; declining leaves the bound
     * track as it is.
     */
    public final void offerLoadTrack(Track track) {
        String msg = getString(R.string.load_tk);
        MessageDialog nv = MessageDialog.createWithButtons(getString(R.string.options), msg, true,R.string.yes,R.string.no);
        nv.setOnAccept(  () -> loadTrackAfterConfirm(track));
        nv.showDialog(getSupportFragmentManager(), "creator", true);
    }

    /**
     * Adopts a candidate track. The current form values are copied into it, but its own name is
     * restored afterwards, because saveFormFields would overwrite it with the name field. The
     * track is saved asynchronously, refreshResult makes the eventual finish report RESULT_OK, and
     * the form is rebound to edit the new track.
     */
    public final void loadTrackAfterConfirm(Track track) {
        String backupName = track.getBaseName();
        saveFormFields(track);
        track.setBaseName(backupName);
        TrackDbHelper.saveTrackAsync(track,null,true,true);
        refreshResult = true;
        bindTrack(track);
    }

    /**
     * Callback for runBrouterMatchWithOptions. A cancelled calculation is dropped silently. A null
     * track shows a failure toast, plus the router's message when there is one. On success the
     * result is named from the dialog field, or the current name plus "_br" when that field was
     * blank, so "Morning ride" becomes "Morning ride_br". The user then compares the routed and
     * requested distances and picks either the comparison map or a direct load offer.
     */
    public final void onBrouterMatched(RouteCalculator cn, String finalBaseName, Track track, String toastMsg, int toastType) {
        dismissProgressDialog();
        if (cn.isCancelled()) return;
        if (track == null) {
            safeToast(R.string.err_match, 3);
            if (toastMsg != null) safeToast(toastMsg, 3);
            return;
        }
        safeToast(R.string.brouter_match, 4);
        if (isFinishing()) return;
        track.setBaseName(finalBaseName.isEmpty() ? this.track.getBaseName() + "_br" : finalBaseName);
        String msg = getString(R.string.load_tk2, DistanceFormatter.format(cn.getRoutedDistance()),DistanceFormatter.format(cn.getRequestedDistance()));
        MessageDialog nv = MessageDialog.createWithButtons(getString(R.string.options), msg, true,R.string.yes,R.string.no);
        nv.setOnAccept(  () -> startDualMap(track));
        nv.setOnDecline( () -> offerLoadTrack(track));
        nv.showDialog(getSupportFragmentManager(), "creator", true);
    }

    /**
     * Offers to move the waypoints to the newly chosen folder. Nothing is asked for a negative
     * index, for the track's current group, or for a track without a first marker. Declining
     * leaves track.group unchanged here, although saveFormFields still takes the folder from the
     * spinner on save.
     */
    public final void onFolderSelected(String [] folders, int folderId) {
        if (folderId < 0 || track == null) return;
        if (folders[folderId].equals(track.group)) return;
        if (track.getFirstMarker() == null) return;
        MessageDialog nv = MessageDialog.create(R.string.options, R.string.move_wpts, true);
        nv.setOnAccept(  () -> moveWaypointsToFolder(folders, folderId));
        nv.showDialog(getSupportFragmentManager(), "creator", true);
    }

    /**
     * Sets the group at once and marks waypointsMoved, so saveTrackInBackground also writes the
     * markers.
     */
    public final void moveWaypointsToFolder(String [] folders, int folderId){
        waypointsMoved = true;
        track.setGroup(folders[folderId]);
    }

    /**
     * The toolbar navigation icon opens the properties sheet instead of navigating up. The sheet's
     * buttons reach handleMenuAction through dispatchMenuAction.
     */
    public final void onNavigationClick(View view){
        TrackPropsDialog tpd = new TrackPropsDialog();
        tpd.show(getSupportFragmentManager(), "tag");
    }

    /**
     * Uses request 444; a result code of 444 from the statistics screen sets cleanGlide.
     */
    public final void openStats(){
        Intent ti;
        ti = new Intent(this, ActivityStats.class);
        ti.putExtra("track", track.trackId);
        startActivityForResult(ti, 444);
    }

    /**
     * Single dispatcher for menu items, the properties sheet and the OK/cancel buttons; 0 and 1
     * are the codes onClickOk and onClickKo pass. Many branches go through showActionDialog with a
     * numeric type: 21 for export choices, 20 for upload targets, 6 for delete confirmation and 18
     * for altitude options. Most branches dereference track, so the track must be loaded before
     * they run.
     */
    private void handleMenuAction(int itemId) {
        int id = itemId;
        if (id == 0) finishWithResult("ok");
        else if (id == 1) finishWithResult("cancel");
        else if (id == R.id.bt_edit) onClickEdit(null);
        else if (id == R.id.bt_stats) openStats();
        else if (id == R.id.bt_segments) openSegments();
        else if (id == R.id.bt_wpts) openWaypoints();
        else if (id == R.id.ButtonGE) TrackShareUtils.processTracksAsync(ListUtil.singletonList(track), 2,true,false);
        else if (id == R.id.bt_export) ExportUtils.showExportTracksDialog(this, ListUtil.singletonList(track.trackId));
        else if (id == R.id.bt_share){
            // Sharing is blocked with a toast in the free build.
            if (BuildFlags.freeVersion){
                safeToast(R.string.only_donate2,4);
            }else showActionDialog(21);
        }else if (id == R.id.bt_upload_to) showActionDialog(20);
        else if (id == R.id.bt_delete) {
            // Refuses deletion when config.enlarged is set and this track has the same id as
            // TrackLogger's current track.
            if (aplicacion.config.enlarged && TrackLogger.getInstance().getCurrentTrack().trackId == track.trackId) {
                aplicacion.showMessage(R.string.current_not, 1, 2);
                return;
            }
            showActionDialog(6);
        } else if (id == R.id.bt_3d) open3D();
        else if (id == R.id.bt_sync) generateThumbnails();
        else if (id == R.id.bt_upload_ibp) onClickIbpStats(null);
        else if (id == R.id.bt_ibp_data) showIbpInfo();
        else if (id == R.id.bt_ibpstats) onClickIbpStats(null);
        else if (id == R.id.bt_alts) showActionDialog(18);
        else if (id == R.id.bt_brouter) onClickMatchBrouter(null);
        else if (id == R.id.bt_simply) onClickSimplify(null);
        else if (id == R.id.bt_delete_om) confirmDeleteTrack();
        else if (id == R.id.bt_details_om) openOsmDetails();
        else if (id == R.id.bt_shw_end) {
            // Each toggle is saved to shared preferences at once and updates its checkmark. These
            // items belong to the options menu, so optionsMenu is set by the time they are tapped.
            aplicacion.config.tappable = !aplicacion.config.tappable;
            SharedPreferences.Editor editor = Prefs.get(aplicacion.config.placeholder).edit();
            editor.putBoolean("show_track_d", aplicacion.config.tappable);
            editor.apply();
            optionsMenu.findItem(R.id.bt_shw_end).setChecked(aplicacion.config.tappable);
        } else if (id == R.id.bt_shw_ini) {
            aplicacion.config.openRouteCreation = !aplicacion.config.openRouteCreation;
            SharedPreferences.Editor editor = Prefs.get(aplicacion.config.placeholder).edit();
            editor.putBoolean("track_pidedatos", aplicacion.config.openRouteCreation);
            editor.apply();
            optionsMenu.findItem(R.id.bt_shw_ini).setChecked(aplicacion.config.openRouteCreation);
        }else if (id==R.id.bt_scalator){
            openEscalator();
        }
    }
    /**
     * Passes the whole track through the application extra "escalator_tk" rather than an id. Does
     * nothing without a track.
     */
    public final void openEscalator() {
        if (track != null){
            aplicacion.putExtra("escalator_tk",track);
            startActivity(new Intent(this, ActivityEscalatorSegments.class));
        }
    }

    /**
     * Opens the 3D view when the build enables it and Map3dSupport reports it available, or when
     * the build forces it. Otherwise an unrestricted build explains the feature in an info dialog,
     * and a store-restricted build only shows a toast.
     */
    public final void open3D() {
        if (BuildFlags.mapboxEnabled && (Map3dSupport.isAvailable() || BuildFlags.forceMapbox)) {
            Intent intent = new Intent(this, Activity3DMapbox.class);
            intent.putExtra("tkid", track.trackId);
            startActivity(intent);
        } else if (!BuildFlags.storeRestricted) {
            InfoDialogs.show(this, getString(R.string.tresde_view23), getString(R.string.tresde_view23_sum));
        } else {
            safeToast(R.string.no_activity, 3);
        }
    }

    /**
     * Which list activity opens depends on config.xLocked. The lat and lon extras from this
     * screen's own launch intent are forwarded, defaulting to 0.0. Request 1's reply may carry
     * waypoint or route ids, which are passed straight back to this screen's caller.
     */
    public final void openWaypoints(){
        Class<?> clazz = aplicacion.config.xLocked ? ActivityWaypoints2.class : ActivityWaypoints.class;
        Intent i = new Intent(this, clazz);
        i.putExtra("track", track.trackId);
        i.putExtra("lat", getIntent().getDoubleExtra("lat",0.0));
        i.putExtra("lon", getIntent().getDoubleExtra("lon",0.0));
        startActivityForResult(i, 1);
    }

    /**
     * Shows the index for the type derived from track.color, the type itself and, when details
     * exist, their summary. Nothing appears when the track has no index info.
     */
    public final void showIbpInfo(){
        IbpInfo info = track.getTrackInfo();
        if(info!=null){
            String stats = info.details != null ? info.details.summary() : "";
            String message = getString(R.string.text_ibp,info.indexFor(info.typeFor(track.color)),info.typeFor(track.color))+"\n"+ stats;
            MessageDialog.createInfo(getString(R.string.info), message, false).showDialog(getSupportFragmentManager(), "ibp", true);
        }
    }

    public void onClickUpdateAlts(View view) {
        showActionDialog(18);
    }

    public void onClickNewFolder(View view) {
        Intent intent = new Intent(this, ActivityFoldersManager.class);
        startActivityForResult(intent, 589);
    }

    public void onClickNewForm(View view) {
        Intent intent = new Intent(this,ActivityFormListManager.class);
        startActivityForResult(intent, 88);
    }

    /**
     * Opens the route editor with request 66, passing track.minGap and track.maxGap as the "lat"
     * and "lon" extras. If the editor returns RESULT_OK with a tk_id, this screen forwards that
     * data with result 222 and closes.
     */
    public void onClickEdit(View view) {
        Intent ci = new Intent(this, ActivityRouteEditor.class);
        ci.putExtra("cuadrado", false);
        ci.putExtra("track", track.trackId);
        ci.putExtra("lat", track.minGap);
        ci.putExtra("lon", track.maxGap);
        startActivityForResult(ci, 66);
    }

    public void onClickNewTipo(View view) {
        Intent i = new Intent(this,ActivityTrackTypesManager.class);
        startActivityForResult(i, 696);
    }

    public void onClickAddVideo(View view) {
        mediaManager.addVideo();
    }

    /**
     * Starts the text dialog with a new, empty text item.
     */
    public void onClickAddText(View view) {
        mediaManager.showTextDialog(new MediaItem(MediaItem.MediaType.TEXTO,"",0));
    }

    public void onClickAddPhoto(View view) {
        mediaManager.addImage();
    }

    public void onClickAddAudio(View view) {
        mediaManager.addAudio();
    }

    /**
     * Uses request 645; a RESULT_OK reply reloads the track from storage and sets refreshResult.
     */
    public final void openSegments() {
        Intent i = new Intent(this, ActivityTrackSegList.class);
        i.putExtra("id", track.trackId);
        startActivityForResult(i, 645);
    }

    public void onClickOk(View v){
        handleMenuAction(0);
    }

    public void onClickKo(View v){
        handleMenuAction(1);
    }

    /**
     * May run before or after the track loads. Waypoint and segment item visibility is set here
     * when the track is present, and again in bindTrack otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.selection_route_create, menu);
        if(track!=null){
            menu.findItem(R.id.bt_wpts).setVisible(!track.getMarkers().isEmpty());
            menu.findItem(R.id.bt_segments).setVisible(!track.getSegments().isEmpty());
        }
        // config.xDrag hides the bt_scalator item.
        if (aplicacion.config.xDrag) menu.findItem(R.id.bt_scalator).setVisible(false);
        menu.findItem(R.id.bt_shw_end).setChecked(aplicacion.config.tappable);
        menu.findItem(R.id.bt_shw_ini).setChecked(aplicacion.config.openRouteCreation);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Disposes pending subscriptions so no render callback runs against the closed screen.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        disposables.dispose();
    }

    /**
     * Back reports RESULT_CANCELED with the track fields, or RESULT_OK when refreshResult is set,
     * before the default key handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) setResultAndFinish(RESULT_CANCELED);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item goes through handleMenuAction, and returning true marks the item as handled
        // even when no branch matches its id.
        dispatchMenuAction(this,item.getItemId());
        return true;
    }

    /**
     * Paints the button and sets each segment's stroke colour in memory. The change reaches
     * storage only through a later save.
     */
    public final void setSegmentsColor(View button, int selectedColor) {
        button.setBackgroundColor(selectedColor);
        for(PolylineShape s : track.getSegments()) s.strokeColor=selectedColor;
    }

    /**
     * The picker starts from the first segment's colour, or -1 when there are no segments. With
     * more than one segment, the user confirms before the colour is applied to all of them;
     * declining leaves every segment unchanged.
     */
    public void onClickColorPicker(View vistaOrigen) {
        int color = -1;
        if(!track.getSegments().isEmpty()) color = track.getSegments().get(0).strokeColor;
        new com.att.preference.colorpicker.a().k(this, color, new com.att.preference.colorpicker.a.a_2() {
            @Override
            public void b() {

            }
            @Override
            public void a(final int selectedColor) {
                if (trackOf(ActivityRouteCreation.this).getSegments().size() > 1) {
                    MessageDialog nv = MessageDialog.create( R.string.options, R.string.all_segs, true);
                    nv.setOnAccept(  () -> applyToSegments(vistaOrigen,selectedColor));
                    nv.showDialog(getSupportFragmentManager(), "creator", true);
                }else {
                    applySegmentColor(ActivityRouteCreation.this, vistaOrigen, selectedColor);
                }
            }

            public final void applyToSegments(View vistaOrigen, int selectedColor) {
                applySegmentColor(ActivityRouteCreation.this, vistaOrigen, selectedColor);
            }
        },false);
    }

    /**
     * which indexes availableForms in the order shown by showActionDialog(28). The chosen form
     * opens with request 989, whose reply adds a FORM media item.
     */
    public final void onFormChosen(ArrayList<IconEntry> availableForms,DialogInterface dialog, final int which) {
        Intent intent = new Intent(this,ActivityForm.class);
        IconEntry selected = availableForms.get(which);
        intent.putExtra("form",selected.getForm());
        intent.putExtra("test",false);
        intent.putExtra("title",selected.name);
        startActivityForResult(intent,989);
    }

    /**
     * Builds one dialog per numeric type; a type not listed here shows nothing. Types in use: 21
     * export, 20 upload, 16 waypoint deletion choice, 6 delete confirmation, 24 simplify, 18
     * altitude and 28 forms.
     */
    public final void showActionDialog(int type, String... params) {
        if (type == 21){
            // A track with a server id (lastSavedId > -1) gets entries_list_export_tracks2 instead
            // of the first list. onExportChosen maps each index to an action.
            new ChoiceDialog2().showArrayChoices(this, this::onExportChosen,(track.lastSavedId>-1? R.array.entries_list_export_tracks2:R.array.entries_list_export_tracks1), getString(R.string.format));
        }else if (type == 20){
            new ChoiceDialog2().showArrayChoices(this, this::onUploadChosen, R.array.entries_list_track_upload, getString(R.string.options));
        }else if (type == 16){
            // Accept calls deleteTrackOnly (onlyWpts true) and decline calls deleteTrackAndFiles
            // (false). deleteTrack passes the flag on to TrackDbHelper.updateTrackAsyncNotify.
            MessageDialog nv = MessageDialog.create( R.string.options, R.string.confirma_borrado_wpts, true);
            nv.setOnAccept(  () -> deleteTrackOnly());
            nv.setOnDecline(  () -> deleteTrackAndFiles());
            nv.showDialog(getSupportFragmentManager(), "creator", true);
        }else if (type == 6) {
            // Confirming goes to onDeleteConfirmed, which asks about waypoints only when the track
            // has any.
            new AlertDialog2(this, 3, false)
                        .setTitle(getString(R.string.delete))
                        .setMessage(getString(R.string.confirma_borrado)).setCancelVisible(true)
                        .setCancelButton(getString(R.string.no), AlertDialog2::dismissAnimated)
                        .setConfirmButton(getString(R.string.yes), this::onDeleteConfirmed)
                        .show();
        } else if (type==24){
            showSimplifyDialog();
        }
        else if (type == 18) {
            // The DEM and alternative boxes exclude each other. Unchecking either one while the
            // other is clear turns on the filter box. The build flag can hide the alternative box.
            View altitudeTypeView = View.inflate(this, R.layout.dialog_altitude2, null);
            CheckBox cb = altitudeTypeView.findViewById(R.id.rb_dem);
            CheckBox ca = altitudeTypeView.findViewById(R.id.rb_alternative);
            if (BuildFlags.hideAlternativeAltitudes) ca.setVisibility(View.GONE);
            CheckBox cf = altitudeTypeView.findViewById(R.id.rb_filter);
            cb.setOnCheckedChangeListener((buttonView, isChecked) -> mutualExclusionFirst(ca,cf,buttonView,isChecked));
            ca.setOnCheckedChangeListener((buttonView, isChecked) -> mutualExclusionSecond(cb,cf,buttonView,isChecked));
            new AlertDialogBuilder.TextInputDialogBuilder(this).withView(altitudeTypeView)
                    .withPositive(R.string.aceptar,(d, w) -> applyAltitudeOptions(altitudeTypeView,cb,ca,cf,d,w))
                    .withNegative(R.string.cancel,null).build().display();
        }else if (type == 28) {
            // Forms come from FormManager. An empty list ends with a toast instead of an empty
            // chooser, and the names are listed in the same order as availableForms.
            ArrayList<IconEntry> availableForms = FormManager.getFormsAsWptType();
            if(availableForms.isEmpty()){
                safeToast(R.string.no_forms,3);
                return;
            }
            String[] forms = new String[availableForms.size()];
            for (int i=0; i<forms.length; i++) forms[i] = availableForms.get(i).name;
            new ChoiceDialog2().showChoices(this, (d, w) -> onFormChosen(availableForms,d,w), forms, getString(R.string.sel_form));
        }
    }

    /**
     * The dialog isn't cancelable, so it closes only through its buttons. Both buttons hide the
     * keyboard; the positive one does so after starting simplification.
     */
    private void showSimplifyDialog() {
        View v = View.inflate(this, R.layout.simplify, null);
        EditText et = v.findViewById(R.id.editText);
        new AlertDialogBuilder.TextInputDialogBuilder(this).withView(v)
                .withPositive(R.string.aceptar,(d, w) ->simplifyTrack(et,v,d,w))
                .withNegative(R.string.cancel, (d, w) ->  hideKeyboardAfterEdit(et,d,w)).cancelable(false).build().display();
    }

    /**
     * Waypoints decide the next step. With at least one, the type-16 choice follows; without any,
     * the track is deleted with onlyWpts true.
     */
    public final void onDeleteConfirmed(AlertDialog2 dialog)
    {
        dialog.dismissAnimated();
        if (track.getFirstMarker() != null) showActionDialog(16);
        else deleteTrackOnly();
    }

    /**
     * Deletes only the server copy. Requires a server id above 0; after confirmation,
     * confirmDeleteRemote sends the request.
     */
    public final void confirmDeleteTrack()
    {

        if (track.lastSavedId <= 0) return;
        new AlertDialog2(this, 3, false)
                .setTitle(getString(R.string.are_you_sure))
                .setMessage(getString(R.string.warn_tk)).setCancelVisible(true)
                .setCancelButton(getString(R.string.no), AlertDialog2::dismissAnimated)
                .setConfirmButton(getString(R.string.yes), this::confirmDeleteRemote)
                .show();
    }

    /**
     * Sends the delete with the stored account login and password, the server id as text and the
     * current language. requestType is set to DELETE so the reply is parsed as a delete response.
     * Cancelling the progress dialog aborts through onConnectionCancel.
     */
    public final void confirmDeleteRemote(AlertDialog2 dialog){
        dialog.dismissAnimated();
        displayProgressDialog(getString(R.string.conectando_), this::onConnectionCancel, false);
        Credentials account = aplicacion.getAccount();
        requestType = RequestType.DELETE;
        progressHandler.requestDelete(account.login, account.password, String.valueOf(track.lastSavedId), Aplicacion.currentLocale.getLanguage());
    }

    /**
     * which is the index in entries_list_track_upload. Index 0 needs a logged-in account and
     * carries the selected difficulty; without a login only a toast appears. Indexes 2 and 4 open
     * the same activity, 4 with an extra boolean flag. Every upload that starts carries track_id
     * and uses request 666, whose reply may store a server id, user and user id on the track.
     */
    public final void onUploadChosen(DialogInterface dialog, final int which) {
        Intent intent = null;
        switch (which) {
            case 0:
                if (aplicacion.getAccount().isLogged()){
                    intent = new Intent(ActivityRouteCreation.this,ActivitySicami.class);
                    intent.putExtra("diff",difficultySpinner.getSelectedIndex());
                }else {
                    safeToast(R.string.om_error_login_sicami,3);
                }
                break;
            case 1:
                intent = new Intent(ActivityRouteCreation.this,ActivityMapMyTracks.class);
                break;
            case 2:
                intent = new Intent(ActivityRouteCreation.this,ActivityTrainingstagebuch.class);
                break;
            case 3:
                intent = new Intent(ActivityRouteCreation.this,ActivityOsm2.class);
                intent.putExtra("descr",track.getDescription());
                break;
            case 4:
                intent = new Intent(ActivityRouteCreation.this,ActivityTrainingstagebuch.class);
                intent.putExtra("velohero",true);
                break;
            case 5:
                intent = new Intent(ActivityRouteCreation.this,ActivityStrava.class);
                intent.putExtra("title",track.getBaseName());
                intent.putExtra("descr",track.getDescription());
                break;
            case 6:
                intent = new Intent(ActivityRouteCreation.this,ActivityGoogleFit.class);
                intent.putExtra("title",track.getBaseName());
                intent.putExtra("descr",track.getDescription());
                break;
        }
        if (intent != null){
            intent.putExtra("track_id",track.trackId);
            startActivityForResult(intent, 666);
        }
    }

    /**
     * Indexes 0 to 6 pass the index itself as the format to runTrackByIdAsync. Index 7 hands the
     * whole track to ActivityCaptureStats through the tk_stats extra. Index 8 shares a summary by
     * server id. Any other index does nothing.
     */
    public final void onExportChosen(DialogInterface dialog, final int which) {
        switch (which) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                TrackShareUtils.runTrackByIdAsync(track.trackId, which,false);
                break;
            case 7: {
                Intent intent = new Intent(this, ActivityCaptureStats.class);
                aplicacion.putExtra("tk_stats", track);
                startActivity(intent);
                break;
            }
            case 8:
                TrackShareUtils.shareTrackSummary(this, track.lastSavedId);
                break;
        }
    }

    public void onClickForm(View view) {
        showActionDialog(28);
    }

    /**
     * With "ok", the form and the media list are copied into the track and saved on the worker
     * executor, which then finishes with RESULT_OK. Any other option finishes as cancelled without
     * copying. Without a loaded track the screen just closes.
     */
    public final void finishWithResult(String option) {
        if (track == null) {
            finish();
            return;
        }
        if (option.equals("ok")) {
            saveFormFields(track);
            track.setMediaItems(mediaManager.getItems());
            displayProgressDialog(getString(R.string.proceso_largo),null,false);
            aplicacion.getWorkerExecutor().submit(this::saveTrackInBackground);
        } else {
            setResultAndFinish(RESULT_CANCELED);
        }
    }

    /**
     * Runs on a worker thread, submitted by finishWithResult. The markers are written after the
     * track only when the folder dialog moved them.
     */
    public final void saveTrackInBackground(){
        TrackDbHelper.saveTrack(track);
        if(waypointsMoved)  TrackRepository.updateTracks(track.getMarkers());
        dismissProgressDialog();
        setResultAndFinish(RESULT_OK);
    }

    /**
     * Copies every form widget into the given track, which may be the bound track or a new one
     * from route matching or reprocessing. The description is stored as HTML when the rich editor
     * is active. Scale packs the coefficient index into the hundreds, plus the value parsed from
     * entries_list_hr_coef_val at that index. For example, index 2 with a value of 0.8 gives
     * 200.8, which bindTrack reads back as index 2 while the value stays below 100.
     */
    public final void saveFormFields(Track track){
        track.setBaseName(nameEdit.getText().toString());
        if (richDescrEnabled) track.setDescription(richDescr.getText(RTFormat.HTML));
        else track.setDescription(descrEdit.getText().toString());
        track.category = cityEdit.getText().toString();
        track.typeId = difficultySpinner.getSelectedIndex();
        track.setGroup(StringUtils2.folderKeys()[folderSpinner.getSelectedIndex()]);
        track.color = ColorNames.fromName(trackTypeSpinner.getSelectedText());
        int coef = coefSpinner.getSelectedIndex();
        track.scale = coef * 100 + Float.parseFloat(getResources().getStringArray(R.array.entries_list_hr_coef_val)[coef]);
    }

    /**
     * Returns the track's fields to the caller inside the launch intent itself. refreshResult
     * upgrades any result to RESULT_OK. Returns early without a track. When launched with
     * export_end, it finishes first, then exports the track if config.widthLabel is non-empty and
     * shares it to each comma-separated entry of config.xLabel, so "a,b" gives two targets.
     */
    public final void setResultAndFinish(int result){
        if (track == null) return;
        Intent resultIntent = getIntent();
        resultIntent.putExtra("tk_id", track.trackId);
        resultIntent.putExtra("nombre", track.getBaseName());
        resultIntent.putExtra("descripcion", track.getDescription());
        resultIntent.putExtra("ciudad", track.category);
        resultIntent.putExtra("idServer", track.lastSavedId);
        resultIntent.putExtra("user", track.filePath);
        resultIntent.putExtra("userid", track.revision);
        resultIntent.putExtra("tipo", track.color);
        resultIntent.putExtra("dificultad", track.typeId);
        resultIntent.putExtra("folder", track.group);
        resultIntent.putExtra("inicio",track.getCreatedDate().getTime());
        // ibpdata is added only when index info exists, so otherwise the caller receives no such
        // extra.
        if (track.getTrackInfo() != null) resultIntent.putExtra("ibpdata", track.getTrackInfo());
        resultIntent.putExtra("refresh", refreshResult);
        resultIntent.putExtra("tk_stv",track.parentId);
        resultIntent.putExtra("clean_glide",cleanGlide);
        setResult(refreshResult ? RESULT_OK : result, resultIntent);
        finish();
        if (exportEnd){
            if (!aplicacion.config.widthLabel.isEmpty()) aplicacion.getWorkerExecutor().submit(this::refreshThumbnails);
            if (!aplicacion.config.xLabel.isEmpty()) {
                new ShareHelper().shareTrack(track, aplicacion.config.xLabel.split(","));
            }
        }
    }

    public final void refreshThumbnails() {
        ExportUtils.exportTrackById(track.trackId);
    }

    /**
     * These two wrappers fix onlyWpts for the accept and decline buttons of dialog type 16.
     */
    public final void deleteTrackOnly(){
        deleteTrack(true);
    }

    public final void deleteTrackAndFiles(){
        deleteTrack(false);
    }

    /**
     * When the track has a server id (> -1), asks whether to delete the server copy too. Either
     * answer deletes locally; yes also queues the remote delete. Without a server id, it deletes
     * locally at once.
     */
    public final void deleteTrack(boolean onlyWpts) {
        if (track.lastSavedId > -1) {
            new AlertDialog2(this, 3, false)
                    .setTitle(getString(R.string.delete))
                    .setMessage(getString(R.string.confirm_del_sicami,getString(R.string.confirm_del_sicami0))).setCancelVisible(true)
                    .setCancelButton(getString(R.string.no), dialog -> keepRemoteAfterDelete(onlyWpts,dialog))
                    .setConfirmButton(getString(R.string.yes),dialog -> deleteTrackWithRemote(onlyWpts,dialog))
                    .show();
        } else {
            deleteTrackNow(onlyWpts,false);
        }
    }

    public final void keepRemoteAfterDelete(boolean onlyWpts, AlertDialog2 dialog){
        dialog.dismissAnimated();
        deleteTrackNow(onlyWpts,false);
    }
    public final void deleteTrackWithRemote(boolean onlyWpts, AlertDialog2 dialog){
        dialog.dismissAnimated();
        deleteTrackNow(onlyWpts,true);
    }

    /**
     * If this is TrackLogger's current track, a new current track is created first. The local
     * update runs asynchronously. The screen finishes with result code 666 and only the refresh
     * flag, not the usual track fields. The remote delete is queued as background work with the
     * server id.
     */
    public final void deleteTrackNow(boolean onlyWpts, boolean removeRemote) {

        if (track.trackId == TrackLogger.getInstance().getCurrentTrack().trackId){
            TrackLogger.getInstance().createNewTrack();
        }
        TrackDbHelper.updateTrackAsyncNotify(track,null,onlyWpts);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("refresh", refreshResult);
        setResult(666, resultIntent);
        if (removeRemote)  SicamiDeleteWorker.enqueue(new long[]{track.lastSavedId});
        finish();
    }

    /**
     * Renders the track image on the io scheduler and reports on the main thread; errors are
     * ignored. cleanGlide is set immediately, before the render finishes, and travels to the
     * caller as clean_glide. The subscription is kept in disposables so leaving the screen cancels
     * it.
     */
    public final void generateThumbnails() {
        Disposable task = TrackImageRenderer.getInstance().renderTrack(track,false,false,true).observeOn(MainScheduler.mainThread()).subscribeOn(ThreadSchedulers.io()).subscribe(thumb -> onStravaAuthenticated(thumb), error -> ignoreError(error), ActivityRouteCreation::doNothing);
        cleanGlide=true;
        disposables.add(task);
    }

    /**
     * Runs when the render emits. Shows a fixed message unless the screen is gone; the bitmap
     * itself is not used here.
     */
    public final void onStravaAuthenticated(Bitmap thumb){
        if (destroyed || isFinishing()) return;
        aplicacion.showMessage(R.string.ok_auth_strava,0,1);
    }

    /**
     * Parses the XML reply stored under the RESPONSE key. For an upload, a parse failure or null
     * result cancels the client and toasts error 444. Code 0 stores the server id and the
     * account's display name and id on the track, then saves it. Other codes index mt_errors,
     * falling back to error 555 past its end. For a delete, code 0 clears the server id and user
     * and saves; an error code past the array end shows nothing.
     */
    @Override
    public void manageHandlerMessage(Message msg) {
        if (requestType == RequestType.UPLOAD) {
            requestType=RequestType.NONE;
            String xmlResponse = msg.getData().getString("RESPONSE");
            UploadResponseParser xmlParser = new UploadResponseParser();
            UploadResponseParser.Result pr = null;
            boolean error = false;
            try {
                pr = xmlParser.parse(xmlResponse);
            } catch (Exception e) {
                error = true;
            }
            dismissProgressDialog();
            if (error || pr == null) {
                progressHandler.cancel();
                aplicacion.showToastMessage(getString(R.string.om_uploaded_track_ko) + " (Error: 444)",1, 3);
                return;
            }
            if (pr.code == 0) {
                track.lastSavedId = pr.serverId;
                aplicacion.showMessage(R.string.om_uploaded_track_ok, 1,1);
                Credentials account = aplicacion.getAccount();
                track.filePath = account.displayName;
                track.revision = account.id;
                TrackDbHelper.saveTrackInBackground(track);
            } else {
                String[] errors = getResources().getStringArray(R.array.mt_errors);
                if (pr.code < errors.length) {
                    aplicacion.showToastMessage(errors[pr.code],1, 3);
                } else {
                    aplicacion.showToastMessage(getString(R.string.om_uploaded_track_ko) + " (Error: 555)",1, 3);
                }
            }
        } else {
            requestType=RequestType.NONE;
            String xmlResponse = msg.getData().getString("RESPONSE");
            DeleteResponseParser xmlParser = new DeleteResponseParser();
            DeleteResponseParser.Result pr;
            dismissProgressDialog();
            try {
                pr = xmlParser.parse(xmlResponse);
            } catch (Exception e) {
                safeToast(R.string.error_irrecuperable2,3);
                return;
            }
            if (pr.code != 0) {
                String[] errors = getResources().getStringArray(R.array.mt_errors);
                if (pr.code < errors.length) {
                    safeToast(errors[pr.code],3);
                }
            } else {
                track.lastSavedId =-1;
                track.filePath = null;
                TrackDbHelper.saveTrackInBackground(track);
            }
        }
    }

    /**
     * Stops waiting for the server. The client is cancelled and requestType returns to NONE.
     */
    public final void onConnectionCancel(DialogInterface dialogInterface) {
        aplicacion.showMessage(R.string.noconectando_,1);
        progressHandler.cancel();
        requestType = RequestType.NONE;
    }

    /**
     * With existing index info, opens the full analysis web page in a browser. Units are "m" when
     * config.stepScale is 0.001 or 1.0, and "i" otherwise. The mode suffix comes from the type
     * selected in the spinner, not the saved one. A failure to start the browser is swallowed.
     * Without info, the index activity computes it under request 44.
     */
    public void onClickIbpStats(View view) {
        if (track.getTrackInfo() != null) {
            String lang = Aplicacion.currentLocale.getLanguage();
            String units = aplicacion.config.stepScale == 0.001 || aplicacion.config.stepScale == 1.0 ? "m" : "i";
            String uri = String.format(Locale.US,"https://www.ibpindex.com/ibpindex/ibp_analisis_completo.php?REF=%s&LAN=%s&SMD=%s%s", track.getTrackInfo().reference, lang, units,IbpInfo.modeSuffix(ColorNames.fromName(trackTypeSpinner.getSelectedText())));
            Intent gmmIntentUri = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            try {
                startActivity(gmmIntentUri);
            } catch (Exception ig) {
            }
        } else {
            Intent i = new Intent(this, ActivityIbpIndex.class);
            i.putExtra("track_id", track.trackId);
            startActivityForResult(i, 44);
        }
    }

    /**
     * Dispatches on request code. Some cases close this screen by forwarding the child's intent
     * under a result code: 66 as 222, and 1 with its own 636, 686 or 575. Media capture codes go
     * to mediaManager whatever their result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Regenerates the map database when the build allows it. The progress dialog stays up
            // until onMapDbGenerated dismisses it.
            case 888:
                if (BuildFlags.mapboxEnabled) {
                    displayProgressDialog(getString(R.string.generando_mapdb), null, false);
                    MapDbGenerator generator = new MapDbGenerator();
                    generator.generate(this,() -> onMapDbGenerated(generator));
                }
                break;
            case 645: // salida de lista de segmentos
                if (resultCode == RESULT_OK) {
                    if (track != null && track.trackId > -1) {
                        loadTrack(track.trackId);
                    }
                    refreshResult = true;
                }
                break;
            case 666: // salida uploads
                // The two id extras are applied independently, each only when it is non-negative.
                if (resultCode == RESULT_OK && data != null && track != null) {
                    long stravaId = data.getLongExtra("strava_id", -1);
                    if (stravaId >= 0) track.parentId = stravaId;
                    long omId = data.getLongExtra("server_id", -1);
                    if (omId >= 0) {
                        track.lastSavedId = omId;
                        track.filePath = data.getStringExtra("server_user");
                        track.revision = data.getLongExtra("server_user_id",-1);
                    }
                }
                break;
            case 66: // salida editar track
                if (resultCode == RESULT_OK && data != null && data.getLongExtra("tk_id", -1) > -1) {
                    setResult(222, data);
                    finish();
                }
                break;
            case 1: // salida de lista waypoints
                // A waypoint list result is forwarded only if its id array is non-empty; otherwise
                // this screen stays open.
                if (resultCode == 636 && data != null) {
                    long[] routepoints = data.getLongArrayExtra("wpts");
                    if (routepoints != null && routepoints.length > 0) {
                        setResult(636, data);
                        finish();
                    }
                }
                if ((resultCode == 686 || resultCode == 575) && data != null)  {
                    long[] routepoints = data.getLongArrayExtra("ruta");
                    if (routepoints != null && routepoints.length > 0) {
                        setResult(resultCode, data);
                        finish();
                    }
                }
                break;
            case 44: // salida de ibp
                if (resultCode == RESULT_OK && data != null) {
                    // The reply is accepted only when both info and info.result are present.
                    // Otherwise an error toast appears and the track keeps its old info.
                    IbpInfo info = (IbpInfo) data.getSerializableExtra("ibpdata");
                    if (info != null && info.result != null && track != null) {
                        track.setTrackInfo(info);
                        showIbpInfo();
                    } else safeToast(R.string.error_subiendo_trip,3);
                }
                break;
            case 589: // nueva carpeta
                loadFolderSpinner();
                break;
            // Reloading rebuilds the sorted list, so the previous selection is found again by
            // name. If that name is gone, the spinner stays at its first entry.
            case 696: { // nuevo tipo
                String selectedType = trackTypeSpinner.getSelectedText();
                loadTrackTypes();
                for (int i = 0; i < trackTypeNames.length; i++) {
                    if (trackTypeNames[i].equals(selectedType)) {
                        trackTypeSpinner.setSelection(i);
                        break;
                    }
                }
                break;
            }
            case 909:
            case 999:
            case 9999:
            case 22:
            case 99:
                mediaManager.onActivityResult(requestCode,data,null);
                break;
            case 898:
                if(pendingTrack!=null) offerLoadTrack(pendingTrack);
                break;
            case 989: // salida de nueva forma
                // The form reply's file name becomes a FORM media item. addAsKv from preferences
                // is passed on with the metadata bundle.
                if (resultCode == RESULT_OK && data != null) {
                    String filename = data.getStringExtra("data");
                    if (filename!=null && !filename.isEmpty()){
                        Bundle metadata = data.getBundleExtra("bundle");
                        MediaItem item  = new MediaItem(MediaItem.MediaType.FORM, filename,0);
                        mediaManager.addItem(item,metadata,addAsKv);
                    }
                }
                break;
            case 444: // salidas de estadisticas
                if (resultCode == 444) cleanGlide=true;
                break;
        }
    }

    /**
     * Rebuilds the folder adapter after the folders changed, selecting the track's current group,
     * and reattaches the listener with fresh raw keys.
     */
    public final void loadFolderSpinner() {
        String[] folders = StringUtils2.folderNames();
        int folder = StringUtils2.folderIndex(track.group);
        folderSpinner = new FormatSpinnerAdapter(findViewById(R.id.folder),folders,folder);
        String[] rawFolders = StringUtils2.folderKeys();
        folderSpinner.setOnItemSelectedListener( itemId-> onFolderSelected(rawFolders,itemId));
    }

    /**
     * Reads the altitude dialog and starts buildTrackTask with those options, running on io and
     * reporting on the main thread. The smoothing spinner's text is parsed as an integer filter
     * value. Cancelling the progress dialog disposes the task. Success and failure both end in
     * onTrackUpdateResult.
     */
    public final void applyAltitudeOptions(View view,CheckBox cb,CheckBox ca,CheckBox cf,DialogInterface dialog, int wich) {
        CheckBox cmoreinfo = view.findViewById(R.id.checkBox1);
        Spinner spinSmooth = view.findViewById(R.id.sp_filter);
        boolean dem = cb.isChecked();
        boolean alternative = ca.isChecked();
        boolean filter = cf.isChecked();
        boolean moreInfo = cmoreinfo.isChecked();
        int filterValue = Integer.parseInt(spinSmooth.getSelectedItem().toString());
        Disposable task = buildTrackTask(track, dem,alternative,filter,filterValue,moreInfo,false,0)
                .subscribeOn(ThreadSchedulers.io())
                .observeOn(MainScheduler.mainThread())
                .subscribe(tk -> onTrackReceived(moreInfo,(Track) tk),err -> onTrackFailed(moreInfo,(Throwable) err));
        displayProgressDialog(getString(R.string.proceso_largo),d -> cancelOperation(task,d),false);
    }

    public final void onTrackFailed(boolean moreInfo, Throwable ___) {
        onTrackUpdateResult(null,moreInfo);
    }
    public final void onTrackReceived( boolean moreInfo, Track newTrack) {
        onTrackUpdateResult(newTrack,moreInfo);
    }
    /**
     * Common ending for altitude and simplify runs. The new track, already stored by
     * buildTrackTask, takes the current form values so unsaved edits survive the switch. Its name
     * is cleaned with TextUtil unless moreInfo was chosen. It then becomes the bound track, and
     * refreshResult makes the caller reload. A null result means nothing changed or an error
     * occurred.
     */
    public final void onTrackUpdateResult(Track newTrack, boolean moreInfo) {
        dismissProgressDialog();
        if (newTrack!=null){
            refreshResult=true;
            safeToast(R.string.track_update_ok,1);
            saveFormFields(newTrack);
            if (!moreInfo) newTrack.setBaseName(TextUtil.cleanName(newTrack.getBaseName()));
            bindTrack(newTrack);
        }  else safeToast(R.string.track_update_ko,3);
    }

    /**
     * The distance must parse as a positive integer; "0", "-5" or "abc" all end in a toast and no
     * task. moreInfo comes from the dialog's checkbox, and cancelling the progress dialog disposes
     * the task.
     */
    public final void simplifyTrack(EditText et, View v, DialogInterface d, int which) {
        int distance =0;
        try{
            distance = Integer.parseInt(et.getText().toString());
            if(distance<=0) throw new RuntimeException("");
        }catch (Exception e){
            safeToast(R.string.wrong_value);
            return;
        }
        boolean moreInfo = ((CheckBox)v.findViewById(R.id.checkBox1)).isChecked();
        Disposable task = buildTrackTask(track, false,false,false,0,moreInfo,true,distance)
                .subscribeOn(ThreadSchedulers.io())
                .observeOn(MainScheduler.mainThread())
                .subscribe(tk -> onTrackSavedNoRefresh(moreInfo,(Track) tk),err -> onTrackError(moreInfo,(Throwable) err));
        displayProgressDialog(getString(R.string.proceso_largo),w -> cancelSave(task,w),false);
        KeyboardUtils.hide(et,this);
    }

    public final void onTrackError(boolean moreInfo, Throwable ___) {
        onTrackUpdateResult(null,moreInfo);
    }

    public final void onTrackSavedNoRefresh(boolean moreInfo, Track newTrack) {
        onTrackUpdateResult(newTrack,moreInfo);
    }

    public final void hideKeyboardAfterEdit(EditText et,DialogInterface d,int which){
        KeyboardUtils.hide(et,this);
    }

    /**
     * Reloads the stored track by id instead of using the in-memory one, so unsaved form edits are
     * not part of the reprocessing. Steps run in the order simplify, DEM, alternative, filter.
     * changed ends true if simplify or filter ran; otherwise it comes from the later of DEM and
     * alternative that ran. A track that can't use DEM gets an error message. No change, or no
     * stored track, emits an error.
     */
    public final ObservableSingle buildTrackTask(Track track, boolean dem, boolean alternative, boolean filter, int filterValue, boolean moreInfo, boolean simplify, int simplifyValue) {
        return ObservableSingle.create(emitter -> {
            Track nuevo = TrackDbHelper.loadTrack(track.trackId, true, true, false);
            boolean changed = false;
            if (nuevo!=null){
                if (simplify){
                    nuevo =  TrackProcessor.simplify(nuevo,simplifyValue);
                    changed = true;
                }
                if (dem) {
                    if (TrackProcessor.canUseDem(nuevo)) changed = TrackProcessor.applyDem(nuevo,true,true);
                    else Aplicacion.instance.showMessage(R.string.err_dem,1,3);
                }if (alternative) changed = TrackProcessor.applyAlternative(nuevo,true,true);
                if (filter){
                    changed =true;
                    TrackProcessor.filter(nuevo,filterValue);
                }
            }
            if (changed) {
                if(!emitter.isDisposed()){
                    // A changed result loses its server, parent and revision ids and its filePath,
                    // is saved with insertTrack while the task is live, and is then emitted.
                    nuevo.lastSavedId = -1;
                    nuevo.parentId = -1;
                    nuevo.revision = -1;
                    nuevo.filePath = null;
                    nuevo.notifyChanged();
                    if (moreInfo && !emitter.isDisposed()) TrackDbHelper.updateTrackInfo(nuevo, true);
                    if (!emitter.isDisposed()) TrackDbHelper.insertTrack(nuevo);
                }
                emitter.onSuccess(nuevo);
            } else emitter.onError(new RuntimeException("bad!"));
        });
    }

    /**
     * Opens the server's page for the track when it has a server id above 0.
     */
    public final void openOsmDetails() {
        if (track.lastSavedId > 0) ServerTrackViewer.open(this,track.lastSavedId,"nothing");
    }

    public void onClickSimplify(View view) {
        showActionDialog(24);
    }

    /**
     * Called when the generator completes. The generator is handed to the application as its task
     * runner, and the data store is refreshed with 1. Dismissal is posted to the UI thread and
     * skipped once the screen is gone.
     */
    public final void onMapDbGenerated(MapDbGenerator generator) {
        Aplicacion.instance.setTaskRunner(generator);
        Aplicacion.instance.dataStore.refresh(1);
        runOnUiThread(this::dismissProgressIfAlive);
    }

    public final void dismissProgressIfAlive() {
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();
    }

    /**
     * Without a router intent, only the install dialog shows. Profile values come from
     * BrouterSegments when it has them; otherwise they come from built-in arrays chosen by
     * config.ordered, with icons in the listed order. The spinner displays profiles3, while
     * runBrouterMatch reads values from profiles at the same index, so the two arrays must stay
     * aligned. A second mode spinner appears only for the fallback that supplies profiles2.
     */
    public void onClickMatchBrouter(View view) {
        if (RoutePlanner.getBrouterIntent() == null) {
            RoutePlanner.showBrouterInstallDialog(this);
            return;
        }
        String [] profiles;
        String [] profiles2 = null;
        int[] icons = null;
        boolean isActivity = true;
        if ((profiles = BrouterSegments.getProfileNames(false)) == null) {
            if (Aplicacion.instance.config.ordered) {
                profiles = getResources().getStringArray(R.array.entries_route_vh_br_off);
                icons = new int[]{
                        R.drawable.car_fast,
                        R.drawable.car_notolls,
                        R.drawable.car_eco,
                        R.drawable.fast_bike,
                        R.drawable.mtb,
                        R.drawable.walking,
                        R.drawable.running,
                        R.drawable.trekking,
                        R.drawable.climbing,
                        R.drawable.shortest};
                isActivity = false;
            } else {
                profiles = getResources().getStringArray(R.array.entries_route_mod_no_broute);
                profiles2 = getResources().getStringArray(R.array.entries_route_mod2_no_broute);
                icons = new int[]{
                        R.drawable.car_fast,
                        R.drawable.walking,
                        R.drawable.fast_bike};
            }
        }
        String[] profiles3;
        String[] profiles4;
        // With profiles2, labels come from entries_route_mq5 and second-mode labels from
        // entries_route_mod2. Otherwise the labels are the router's own profiles, or
        // entries_route_mq7 for the ordered fallback.
        if (profiles2 != null){
            profiles3 = getResources().getStringArray(R.array.entries_route_mq5);
            profiles4 = getResources().getStringArray(R.array.entries_route_mod2);
        } else {
            profiles3 = isActivity ? profiles: getResources().getStringArray(R.array.entries_route_mq7);
            profiles4 = null;
        }

        // Copied into single-assignment locals because the dialog lambda can capture only
        // effectively final variables.
        String[] finalProfiles1 = profiles;
        String[] profiles5 = profiles2;
        View v = View.inflate(this, R.layout.match_br, null);
        EditText name = v.findViewById(R.id.et_name);
        name.setText(track.getBaseName());
        FormatSpinnerAdapter sp = new FormatSpinnerAdapter(v.findViewById(R.id.sp_veh_brouter),v.findViewById(R.id.sp_veh_brouter_t),profiles3,icons,0);
        FormatSpinnerAdapter sp2= null;
        if (profiles5!=null) sp2 = new FormatSpinnerAdapter(v.findViewById(R.id.sp_tipo_brouter),profiles4,0);
        else   v.findViewById(R.id.sp_tipo_brouter_t).setVisibility(View.GONE);
        FormatSpinnerAdapter finalSp2 = sp2;
        String[] finalProfiles = profiles2;
        new AlertDialogBuilder.TextInputDialogBuilder(this).withView(v)
                .withPositive(R.string.aceptar,(d, w) -> runBrouterMatch(v, finalProfiles1,sp,finalSp2,finalProfiles,name,d,w))
                .withTitle(R.string.match_brouter).withNegative(R.string.cancel,null).build().display();
    }

    /**
     * Tolerance is the field's percentage divided by 100, so "30" gives 0.3; an empty or
     * unparsable field keeps 0.5. Both modes are looked up by the spinners' selected indexes, and
     * the second mode is null when there is no second spinner.
     */
    public final void runBrouterMatch(View v, String[] finalProfiles1 , FormatSpinnerAdapter sp, FormatSpinnerAdapter finalSp2, String[] finalProfiles, EditText name, DialogInterface d, int w) {
        double tolerance = 0.5;
        try {
            EditText et = v.findViewById(R.id.et_tol);
            String stol = et.getText().toString();
            tolerance = Double.parseDouble(stol) / 100;
        }catch (Exception ignore){}
        String mod1 = finalProfiles1[sp.getSelectedIndex()];
        String mod2 = finalSp2 == null ? null : finalProfiles[finalSp2.getSelectedIndex()];
        runBrouterMatchWithOptions(mod1,mod2,tolerance,name.getText().toString().trim());
    }

    /**
     * Routes a copy of the bound track, made with copy(false), so the current track stays
     * untouched; the progress dialog's cancel cancels the calculator. The callback finishes in
     * onBrouterMatched with the trimmed name from the dialog.
     */
    public final void runBrouterMatchWithOptions(String mode, String auxMode, double tolerance, String baseName) {
        RouteCalculator cn = new RouteCalculator();
        RouteProvider.RouteCallback host = (track, errorMessage1, errorType) ->  onBrouterMatched(cn,baseName,track,errorMessage1,errorType);
        displayProgressDialog(getString(R.string.proceso_largo), di -> cancelProgress(cn,di), false);
        cn.connectToRouter(this.track.copy(false), host, tolerance , auxMode, mode);
    }

    /**
     * Properties sheet opened from the toolbar icon. onButtonClicked dismisses the sheet and sends
     * the clicked view's tag to handleMenuAction, so each bound button's tag must be an id that
     * handler knows.
     */
    public static class TrackPropsDialog extends BaseDialogFragment {

        public final View.OnClickListener clickListener = view -> TrackPropsDialog.this.onButtonClicked(view);
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
            // The passed inflater is replaced with one themed from config.pivotX.
            inflater = LayoutInflater.from(new ThemedContext(Aplicacion.instance, Aplicacion.instance.config.pivotX));
            // config.killed picks the lite layout and skips the index and thumbnail buttons below.
            int layoutId = Aplicacion.instance.config.killed ? R.layout.botones_track_prop_lite : R.layout.botones_track_prop;
            View main = inflater.inflate(layoutId, root, false);
            ActivityRouteCreation activity = (ActivityRouteCreation) getActivity();
            // Without a host activity or a loaded track, the layout is returned with no buttons
            // bound.
            if (activity == null) return main;
            Track track = ActivityRouteCreation.trackOf(activity);
            if (track == null) return main;
            buttonFor(main, R.id.bt_edit);
            buttonFor(main, R.id.bt_export);
            buttonFor(main, R.id.ButtonGE);
            buttonFor(main, R.id.bt_share);
            buttonFor(main, R.id.bt_upload_to);
            buttonFor(main, R.id.bt_delete);
            buttonFor(main, R.id.bt_3d);
            if (!Aplicacion.instance.config.killed){
                // The upload-to-index button appears only while the track has no info; the stats
                // and data buttons appear only once it has info.
                buttonFor(main, R.id.bt_upload_ibp).setVisibility(track.getTrackInfo() == null ? View.VISIBLE : View.GONE);
                buttonFor(main, R.id.bt_ibpstats).setVisibility(track.getTrackInfo() != null ? View.VISIBLE : View.GONE);
                buttonFor(main, R.id.bt_ibp_data).setVisibility(track.getTrackInfo() != null ? View.VISIBLE : View.GONE);
                ((TextView) main.findViewById(R.id.bt_sync)).setText(String.format("%s %s", getString(R.string.sync_thumb),getString(R.string.sync_thumb2_sum)));
                buttonFor(main, R.id.bt_sync);

            }
            buttonFor(main, R.id.bt_alts);
            buttonFor(main, R.id.bt_brouter);
            buttonFor(main, R.id.bt_simply);
            TextView tv = ((TextView) main.findViewById(R.id.tv_om));
            // The server label and server buttons appear only with a server id above 0. Delete
            // also requires a logged-in account whose id equals track.revision.
            tv.setVisibility(track.lastSavedId <= 0 ? View.GONE : View.VISIBLE);
            Credentials account = Aplicacion.instance.getAccount();
            boolean logged = Aplicacion.instance.hasAccount() && account.isLogged();
            buttonFor(main, R.id.bt_delete_om).setVisibility(logged && track.lastSavedId > 0 && track.revision == account.id ? View.VISIBLE : View.GONE);
            buttonFor(main, R.id.bt_details_om).setVisibility(logged && track.lastSavedId > 0 ? View.VISIBLE : View.GONE);
            return main;
        }

        /**
         * Wires the shared listener through bindButton, passing the id as both arguments, and
         * returns the view so callers can chain a visibility change.
         */
        public final View buttonFor(View main, int id) {
            bindButton(main,id,id,clickListener);
            return main.findViewById(id);
        }

        private void onButtonClicked(View v) {
            dismissAllowingStateLoss();
            Object tag = v.getTag();
            ActivityRouteCreation a = (ActivityRouteCreation) getActivity();
            if (a == null || tag==null) return;
            dispatchMenuAction(a,(int)tag);
        }

    }

    /**
     * An inner class rather than a static one, so Glide can be bound to the enclosing activity.
     * Each MediaItem is wrapped with no thumbnail. Binding shows a cached thumbnail when one is
     * present; otherwise it loads the file path at 100 × config.velocity pixels square, so a
     * velocity of 2.0 gives 200 × 200.
     */
    public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
        public final List<ImageItem> items;
        public final LayoutInflater inflater;
        public OnItemClickListener itemClickListener;
        public ImageAdapter(Context context, ArrayList<MediaItem> images) {
            this.inflater = LayoutInflater.from(context);
            this.items = images.stream().map(this::wrapItem).collect(Collectors.toList());
        }
        public final ImageItem wrapItem(MediaItem image) {
            return new ImageItem(image,null);
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.recyclerview_item, parent, false);
            return new ImageViewHolder(view);
        }

        @Override
        public void onViewDetachedFromWindow(ImageViewHolder holder) {
            recycleItem(holder);
        }

        /**
         * Drops the cached bitmap when a row leaves the window, so the next bind loads from the
         * path again.
         */
        public void recycleItem(ImageViewHolder holder) {
            holder.item.thumbnail=null;
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder,final int position) {
            bindItem( holder, position);
        }

        public void bindItem(ImageViewHolder holder, int position) {
            ImageItem item = items.get(position);
            holder.item = item;
            if(item.thumbnail!=null) holder.imageView.setImageBitmap(item.thumbnail);
            else{
                com.bumptech.glide.Glide.with(ActivityRouteCreation.this)
                    .load(item.photo.getPath())
                    .apply(new BaseOptions().override((int) (100 * Aplicacion.instance.config.velocity), (int) ( 100 * Aplicacion.instance.config.velocity)))
                    .placeholder(R.drawable.placeholder)
                    .into(holder.imageView);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void setItemClickListener(OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ImageView imageView;
            public ImageItem item;
            public ImageViewHolder(View view) {
                super(view);
                this.imageView = view.findViewById(R.id.iv);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Reports the holder's current adapter position, which is also the index into the
                // list captured by loadImages' click lambda.
                if (itemClickListener != null) itemClickListener.onItemClick(v, getBindingAdapterPosition());
            }
        }
        /**
         * Pairs a media item with an optional cached bitmap that bindItem prefers over loading.
         */
        public class ImageItem{
            public MediaItem photo;
            public Bitmap thumbnail;

            public ImageItem(MediaItem photo, Bitmap thumbnail) {
                this.photo = photo;
                this.thumbnail = thumbnail;
            }
        }
    }

    /**
     * Click callback used by ImageAdapter; the position indexes the adapter's items.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
