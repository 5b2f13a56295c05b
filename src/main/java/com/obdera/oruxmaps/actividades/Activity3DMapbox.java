/*
 * Runs a full-screen 3D map screen: it picks a map from preferences, loads its style (a local map
 * file through a tile server, or a name starting with "mapbox"), and adds terrain. It also drives
 * track recording and GPS following through the TrackLogger singleton and lays out a dashboard of
 * widgets over the map. Lifecycle callbacks bracket the shared resources: onStart and onStop start
 * and stop the dashboard, services and the location listener, onPause releases the wake lock and
 * saves the overlay layers, and onDestroy stops the tile server. A trackId of -1 enables the
 * options menu, dashboard rebuilding and services. Menu items, keys and panel actions toggle
 * display flags that are saved to preferences under the same keys loadPreferences reads.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mapbox.maps.MapView;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import unnamed.ActivityHolder;
import unnamed.TileHttpServer;
import unnamed.AlertDialogBuilder;
import unnamed.AppFonts;
import unnamed.BottomSheetPanel;
import unnamed.CameraListener;
import unnamed.CameraListenerAdapter;
import unnamed.CoordinatesDialog;
import unnamed.CustomDialog;
import unnamed.DashLifecycle;
import unnamed.DataRegistry;
import unnamed.DrawableUtils;
import unnamed.DurationOptions;
import unnamed.ExportUtils;
import unnamed.FileUtils;
import unnamed.GeoPoint;
import unnamed.GeofenceEvent;
import unnamed.GoogleNavigation;
import unnamed.GpsListener;
import unnamed.GpsListenerAdapter;
import unnamed.HttpMapSource;
import androidx.core.graphics.Insets;
import unnamed.KeySetup;
import unnamed.ListDialogBuilder;
import unnamed.ListUtils;
import unnamed.Listener;
import unnamed.LoadOptions;
import unnamed.LocationEvent;
import unnamed.LocationListener2;
import unnamed.LocationService;
import unnamed.MapLifecycle;
import unnamed.MapLoader;
import unnamed.MapOverlayItem;
import unnamed.MapSource;
import unnamed.MapStarter;
import unnamed.MapStyle;
import unnamed.MapViewHelper;
import unnamed.MapViewInsets;
import unnamed.MapViews;
import unnamed.MediaCaptureHelper;
import unnamed.MoveTargetDialog;
import unnamed.OrientationSensor;
import unnamed.OverlayListener;
import unnamed.PermissionUtils;
import unnamed.PlaceListener;
import unnamed.PointListener;
import unnamed.PreferenceStore;
import unnamed.PurchaseUtils;
import unnamed.ResumeHelper;
import unnamed.RouteTracker;
import unnamed.ServiceEventListener;
import unnamed.SessionReset;
import unnamed.SourceSpec;
import unnamed.SpeechUtils;
import unnamed.StyleBuilder;
import unnamed.TerrainConfig;
import unnamed.Track;
import unnamed.TrackDbHelper;
import unnamed.TrackLogger;
import unnamed.TrackPoint;
import unnamed.TrackRepository;
import unnamed.DashComponent;
import unnamed.WindowHelper;
import androidx.core.view.WindowInsetsCompat;

/**
 * Acts as the coordinates dialog's listener through onCoordinatesChanged, as the bottom panel host
 * through dismiss, and as the layer listener through onAction.
 */
public class Activity3DMapbox extends MiSherlockFragmentActivity implements CoordinatesDialog.CoordinatesListener, BottomSheetPanel.FragmentHost, ButtonActions.MapLayerListener {
    /**
     * Either a name starting with "mapbox", used directly as the style, or a file path that must
     * end in ".map.json"; it becomes "" when that file can't be read.
     */
    public String mapPath;
    /**
     * Display name of the chosen map; it falls back to the satellite string when none is stored or
     * the map file fails to load.
     */
    public String mapProfileName;
    /**
     * Initial camera values come from the intent extras "lat", "lon" and "lvl", with defaults 0, 0
     * and 10. The level is read as an int.
     */
    public double initialLevel;
    public double initialLat;
    public double initialLon;
    public MapView mapView;
    /** Serves the local map's styles and MBTiles tiles to its style (127.0.0.1:8998), while the screen lives. */
    public TileHttpServer tileServer;
    /**
     * Holds a lock only between acquireWakeLock and releaseWakeLock, and is null at any other
     * time.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * startMapTasks broadcasts the map and zoom fields with empty values each time the screen
     * starts.
     */
    public final DataRegistry.DataField mapSetting = new DataRegistry.DataField(DataRegistry.DataKeys.MAPA);
    public final DataRegistry.DataField zoomSetting = new DataRegistry.DataField(DataRegistry.DataKeys.ZOOM);
    public final DataRegistry.DataField altitudeSetting = new DataRegistry.DataField(DataRegistry.DataKeys.ALTURADEM);
    public final DataRegistry.DataField coordsSetting = new DataRegistry.DataField(DataRegistry.DataKeys.COORDENADAS);
    public final DataRegistry.DataField coordsLatSetting = new DataRegistry.DataField(DataRegistry.DataKeys.COORDENADAS_LAT);
    public final DataRegistry.DataField coordsLonSetting = new DataRegistry.DataField(DataRegistry.DataKeys.COORDENADAS_LON);

    public Handler handler;
    public final AppFonts dashBuilder = new AppFonts();
    /**
     * updateDashboard replaces this list on every rebuild, and dashLifecycle pauses and resumes
     * whatever list it currently holds.
     */
    public ArrayList dashWidgets = new ArrayList<>();
    /**
     * Both menu items are captured in onPrepareOptionsMenu and stay null until the menu has been
     * prepared.
     */
    public MenuItem recMenuItem;
    public MenuItem gpsMenuItem;
    /**
     * Starts from config.subtitle, flips only through toggleExtGps, and is passed to
     * TrackLogger.startRecording in startTrack.
     */
    public boolean extGps;
    public final Random random = new Random();
    public LinearLayout dashLayout;
    public View dashContainer;
    public ImageView gpsButton, centerButton;
    public MediaCaptureHelper.MediaRequest photoUri;
    /**
     * Chooses the widget layout mode and the row height (dash_new_alto or dash_alto) that
     * updateDashboard uses.
     */
    public boolean newDashStyle;
    public boolean bottomPanelOpen;
    /**
     * Colour value worked out once in onCreate from the config flags. It tints the GPS icons and
     * chooses between rec_d and rec_l by comparing it with config.endColor.
     */
    public int trackIconState;
    /**
     * The flags from here to zoomWithVolumeKeys are overwritten by loadPreferences, and the first
     * six are toggled and saved back in onAction.
     */
    public boolean showNames = true;
    public boolean showDash = true;
    public boolean rotateDir = true;
    public boolean allowOverlap = true;
    public boolean clusterize = true;
    public boolean defPuck;
    public boolean zoomWithVolumeKeys;
    /**
     * Passed to the camera options in moveCamera, but only while rotateDir is set.
     */
    public double zoomLevel;
    public boolean volumeVoice;
    /**
     * Last insets applied by setInsets, kept so unchanged insets can be skipped. The left and
     * right values also narrow the width given to the dashboard.
     */
    public int insetTop;
    public int insetRight;
    public int insetBottom;
    public int insetLeft;
    /**
     * -1 is the value that enables the options menu, the dashboard rebuild and the service start
     * and stop in startMapTasks and stopMapTasks.
     */
    public long trackId = -1L;
    public boolean followingGps;
    /**
     * Dialog closed by dismissCurrentDialog after a waypoint button is handled.
     */
    public Dialog dialog;
    public ButtonActions keyHandler;
    /**
     * Parallel lists: entry i of layers is an HttpMapSource and entry i of layerValues is its
     * value, and saveLayers pairs them by index.
     */
    public final List layers = new ArrayList<>();
    public final List layerValues = new ArrayList<>();
    public Track routeSource;
    public List listeners = new CopyOnWriteArrayList<>();
    public final int[] lodThresholds = new int[]{150, 20, 0};
    public final SparseArray pendingTags = new SparseArray<>();
    public final DashLifecycle dashLifecycle = new DashLifecycle();
    /**
     * Time of the last dashboard rebuild. -1 cannot match a real time, so the first call always
     * rebuilds.
     */
    public long lastDashUpdate = -1L;

    public Activity3DMapbox() {
        Collections.synchronizedList(new ArrayList<>());
        new DurationOptions.Builder().setDuration(2000L).build();
    }

    private void exit() {
        Intent intent = new Intent();
        mapView.getMapboxMap();
        throw null;
    }

    public final void applyRotateDir() {
        if (!rotateDir) {
            mapView.getMapboxMap();
            throw null;
        }
    }

    /**
     * Inflates a menu only when trackId is -1, choosing between two menu resources from the config
     * flags; otherwise the menu stays empty but true is still returned.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (trackId == -1L) {
            getMenuInflater().inflate(
                    !aplicacion.config.flatten && (!Aplicacion.instance.config.backgroundEnabled || Aplicacion.instance.config.xOffset != 2 || aplicacion.config.zIndex == -1580318) ? R.menu.menu_map_d_3d : R.menu.menu_map_l_3d,
                    menu);
        }
        return true;
    }


    /**
     * Each item is looked up and null-checked because either menu resource, or none, may have been
     * inflated. The record icon becomes the tinted stop icon while config.enlarged is set, which
     * is the same flag startRecording treats as recording in progress.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        recMenuItem = menu.findItem(R.id.nav_start_rec2);
        if (recMenuItem != null) {
            if (aplicacion.config.enlarged) {
                recMenuItem.setVisible(true)
                        .setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_tracklogging_stop, Aplicacion.instance.config.alpha));
            } else {
                recMenuItem.setVisible(true).setIcon(trackIconState == aplicacion.config.endColor ? R.drawable.rec_d
                        : R.drawable.rec_l);
            }
        }
        MenuItem extGpsMenuItem = menu.findItem(R.id.nav_ext_gps);
        // The external GPS item is changed only when config.sorted is set. Its check mark needs
        // both floating and subtitle.
        if (extGpsMenuItem != null && aplicacion.config.sorted) {
            extGpsMenuItem.setEnabled(true);
            extGpsMenuItem.setChecked(aplicacion.config.floating && aplicacion.config.subtitle);
        }
        gpsMenuItem = menu.findItem(R.id.nav_start_gps2);
        if (gpsMenuItem != null) {
            // The GPS item is hidden while recording (enlarged). Its title and icon follow
            // config.floating.
            gpsMenuItem.setVisible(!aplicacion.config.enlarged);
            gpsMenuItem.setTitle(aplicacion.config.floating ? R.string.qa_trk_gps_off
                    : R.string.qa_trk_gps)
                    .setIcon(DrawableUtils.getTintedDrawable(aplicacion.config.floating ? R.drawable.botones_gps_on
                            : R.drawable.botones_gps_off, trackIconState));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Counterpart of onSaveInstanceState under the key "photoUriS". It lets a photo request that
     * is still pending survive recreation, so request code 6 in onActivityResult can finish it.
     */
    public final void restorePhotoUri(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            photoUri = (MediaCaptureHelper.MediaRequest) savedInstanceState.getSerializable("photoUriS");
        }
    }

    /**
     * Writes one "key;value" entry per layer joined by commas. For example, layers with keys A and
     * B and values 0.5 and 1 give "A;0.5,B;1", and no layers give "". Called from onPause.
     */
    public final void saveLayers() {
        PreferenceStore.get(Aplicacion.instance.config.placeholder).edit().putString("mb_mp_ly",
                IntStream.range(0, layers.size()).mapToObj(this::getLayerEntry).collect(Collectors.joining(","))).apply();
    }

    /**
     * Defaults apply when a key is absent: every display flag defaults to true except volume voice
     * and the default puck, which default to false.
     */
    public final void loadPreferences() {
        SharedPreferences prefs = PreferenceStore.get(aplicacion.config.placeholder);
        showNames = prefs.getBoolean("3d_iu_st", true);
        showDash = prefs.getBoolean("3d_iu_sd", true);
        rotateDir = prefs.getBoolean("3d_iu_rb", true);
        allowOverlap = prefs.getBoolean("3d_iu_a_o", true);
        clusterize = prefs.getBoolean("3d_iu_clus", true);
        volumeVoice = prefs.getBoolean("vol_voice", false);
        defPuck = prefs.getBoolean("def_puck", false);
        zoomWithVolumeKeys = prefs.getBoolean("app_zoom_vol_en", true);
    }

    public final void initLocationPuck() {
        // Without location permission nothing is set up and the method returns quietly.
        if (!PermissionUtils.hasLocationPermission(this)) {
            return;
        }
        MapViewHelper.createMapAdapter(mapView);
        throw null;
    }

    public final void refreshMarkers() {
        mapView.getMapboxMap();
        throw null;
    }

    public final void stopRecording() {
        // Stops logging with mode 1 and passes the activity handler.
        TrackLogger.getInstance().stopLogging(1, handler, false);
        mapView.getMapboxMap();
        throw null;
    }

    /**
     * Each branch leaves exactly one of the two window flags set, chosen by config.hideStatusBar.
     * Called on focus gain when immersive mode is off.
     */
    public final void applyWindowFlags() {
        Window win = this.getWindow();
        if (aplicacion.config.hideStatusBar) {
            win.addFlags(1024); // fullscreen
            win.clearFlags(2048); // !fullscreen
        } else {
            win.addFlags(2048);
            win.clearFlags(1024);
        }
        win.getDecorView().setSystemUiVisibility(1792); // nav and status
    }

    /**
     * Used instead of applyWindowFlags whenever config.fillEnabled is set. It is reapplied on
     * every focus gain.
     */
    public final void applyImmersiveFlags() {
        Window win = this.getWindow();
        win.addFlags(1024);
        win.clearFlags(2048);
        win.getDecorView().setSystemUiVisibility(5894); // immersive sticky, status and navigation bars hidden
    }

    /**
     * Click handler taking a View. It sets GPS following and hides both the GPS and centre
     * buttons.
     */
    public void followGps(View v) {
        followingGps = true;
        gpsButton.setVisibility(View.INVISIBLE);
        centerButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Mode 0 creates and saves a new track before recording starts. Modes 1 and 2 come from the
     * continue and new segment choices. floating is read before startRecording, so the puck is
     * started only if GPS was not already on. Returns true only when startRecording returns 0,
     * which also fires a SERVICIO event to refresh the menu icons.
     */
    public final boolean startService(int mode) {
        TrackLogger logger = TrackLogger.getInstance();
        if (mode == 0) {
            logger.createNewTrack();
            TrackDbHelper.saveTrackAsync(logger.getCurrentTrack(), null, false, false);
        }
        boolean floating = aplicacion.config.floating;
        int result = logger.startRecording(aplicacion.config.subtitle, mode);
        if (result == 0) {
            serviceEventListener.onServiceEvent(new GeofenceEvent(GeofenceEvent.EventType.SERVICIO));

            if (!floating) {
                startGpsPuck();
            }
        }
        return result == 0;
    }

    /**
     * Paired with stopMapTasks through onStart and onStop. The wake lock is taken here only when
     * both keepAwake and recording (enlarged) are set. The display rotation is updated even when
     * trackId is not -1.
     */
    public final void startMapTasks() {
        if (trackId == -1L) {
            dashLifecycle.resume(dashWidgets);
            aplicacion.serviceRegistry.start();
            aplicacion.progressNotifier.registerListener(LocationEvent.TYPE,
                    trackListener);
            if (aplicacion.config.keepAwake && aplicacion.config.enlarged) {
                acquireWakeLock();
            }
            updateDashboard(false);
            DataRegistry.DataField[] fields = new DataRegistry.DataField[2];
            fields[0] = mapSetting;
            fields[0].value = "";
            fields[1] = zoomSetting;
            fields[1].value = "";
            aplicacion.broadcaster.broadcast(fields);
        }
        OrientationSensor.getInstance().setDisplayRotation(getSurfaceRotation());
    }

    /**
     * Undoes startMapTasks. The service registry is shut down only when the application reports it
     * has started, and the wake lock is always released.
     */
    public final void stopMapTasks() {
        if (trackId == -1L) {
            dashLifecycle.pause(dashWidgets);
            aplicacion.progressNotifier.unregisterListener(LocationEvent.TYPE,
                    trackListener);
            if (aplicacion.isStarted()) {
                aplicacion.serviceRegistry.shutdown();
            }
            releaseWakeLock();
        }
    }

    /**
     * Builds the choice list from the fixed entries in entries_list_mb followed by the MBTiles
     * sources. getMapName converts a list index back to a map name. The checked row is the first
     * index whose name equals mapPath, or 0 if none does.
     */
    public void changeMap(View view) {
        int selected = 0;
        ArrayList options = new ArrayList<>();
        Collections.addAll(options, getResources().getStringArray(R.array.entries_list_mb));
        final List<MapSource> mapboxList = ((List<MapSource>) aplicacion.dataStore.getMapSources()).stream()
                .filter(Activity3DMapbox::isMapboxMbtiles)
                .collect(Collectors.toList());
        options.addAll(mapboxList.stream()
                .map(MapSource::getDisplayName)
                .collect(Collectors.toList()));
        final String[] sources = (String[]) options.toArray(new String[0]);
        // Because getMapName returns "" for the first eight indices, an empty mapPath selects
        // index 0.
        for (int i = 0; i < sources.length; i++) {
            String item = getMapName(i, mapboxList);
            if (item.equals(mapPath)) {
                selected = i;
                break;
            }
        }

        new ListDialogBuilder.Builder(this)
                .setCheckedItem(selected)
                .setItems(sources, (dialog1, which) -> onMapSelected(mapboxList, sources, dialog1, which))
                .setTitle(R.string.sel_map)
                .setNegativeButton(R.string.cancel, Activity3DMapbox::dismissDialog)
                .create().show();


    }

    /**
     * Closes only a dialog that is showing, and ignores any exception from dismiss.
     */
    public final void dismissCurrentDialog() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    public final void turnOffMapbox() {
        SessionReset.reset();
        SessionReset.reset();
        throw null;
    }

    public final void reloadMap() {
        mapView.getMapboxMap();
        throw null;
    }

    public final void refreshMapView() {
        mapView.getMapboxMap();
        throw null;
    }

    /**
     * Acts as a toggle: while recording (enlarged) it stops. Otherwise, if the current track
     * already has a location it offers continue (mode 1), new segment (mode 2) or new track (mode
     * 0); with no location it starts mode 0 directly.
     */
    public final void startRecording() {
        if (aplicacion.config.enlarged) {
            stopRecording();
        } else {
            TrackLogger controller = TrackLogger.getInstance();
            Track currentTrack = controller.getCurrentTrack();
            if (currentTrack.hasLocation()) {
                CustomDialog.Builder builder = new CustomDialog.Builder(this);
                builder.setTitle(R.string.options).setMessage(R.string.continuar_tracklog)
                        .setPositiveButton(getString(R.string.continuar), this::onContinueTrack)
                        .setNegativeButton(getString(R.string.nuevo_seg), this::onNewSegment)
                        .setNeutralButton(getString(R.string.nuevo_trk), this::onNewTrack)
                        .create()
                        .show();
            } else {
                startService(0);
            }

            // The wake lock is taken at once when keepAwake is set, even before the user answers
            // the dialog.
            if (aplicacion.config.keepAwake) {
                acquireWakeLock();
            }
        }
    }

    public final void zoomOut() {
        mapView.getMapboxMap();
        throw null;
    }

    public final void zoomIn() {
        mapView.getMapboxMap();
        throw null;
    }

    /**
     * Gives each widget a null model so freshly built widgets show no stale data until updates
     * arrive.
     */
    public final void clearDashWidgets() {
        Iterator it = dashWidgets.iterator();

        while (it.hasNext()) {
            DashComponent updater = (DashComponent) it.next();
            updater.updateFromModel(null);
        }
    }

    public final void refreshDashboard() {
        updateDashboard(true);
    }

    @Override
    public void onCoordinatesChanged(double[] coords, CoordinatesDialog cd) {
        // coords[0] is latitude and coords[1] is longitude. NaN or out-of-range values are
        // ignored, for example (91, 10) or (45, -181), so the camera moves only for a valid
        // position.
        if (!Double.isNaN(coords[0]) && !Double.isNaN(coords[1]) && !(coords[1] < -180.0) && !(coords[1] > 180.0)) {
            if (!(coords[0] < -90.0) && !(coords[0] > 90.0)) {
                this.moveCamera(coords[0], coords[1]);
            }
        }
    }

    public final void onWaypointButtonClick(View view) {
        // The waypoint travels in the view's tag. Without a tag the method returns before the
        // current dialog is dismissed.
        MapOverlayItem waypoint = (MapOverlayItem) view.getTag();
        if (waypoint == null) {
            return;
        }

        int id = view.getId();
        // Editing opens the waypoint editor with request code 44, whose result onActivityResult
        // routes to loadWaypointForEdit. The group is passed through the application object under
        // "track_to_edit".
        if (id == R.id.ButtonEdit) {
            Intent intent = new Intent(this, ActivityWptCreation.class);
            intent.putExtra("poi_id", waypoint.trackId);
            aplicacion.putExtra("track_to_edit", waypoint.group);
            startActivityForResult(intent, 44);
        } else if (id == R.id.ButtonDelete) {
            // EDITABLE waypoints are deleted from the track logger after confirmation. Any other
            // waypoint is removed from the route tracker instead.
            if (waypoint.type == MapOverlayItem.ItemType.EDITABLE) {
                new AlertDialogBuilder.Builder(this).setTitle(R.string.confirma_borrado).setPositiveButton(R.string.yes, (dialog1, which) -> deleteWaypoint(waypoint, dialog1, which)).setNegativeButton(R.string.no, null).create().show();
            } else {
                new AlertDialogBuilder.Builder(this).setTitle(R.string.remove_wpt).setPositiveButton(R.string.yes, (dialog1, which) -> removeWaypoint(waypoint, dialog1, which)).setNegativeButton(R.string.no, null).create().show();
            }
        } else if (id == R.id.ButtonIrA) {
            LoadOptions.Builder builder = new LoadOptions.Builder();
            Listener.setCoordinates(waypoint.longitude, waypoint.latitude);
            builder.setCallback(null).build();
            throw null;
        } else if (id == R.id.ButtonShare) {
            Location location = new Location("");
            location.setLatitude(waypoint.latitude);
            location.setLongitude(waypoint.longitude);
            mapView.getMapboxMap();
            throw null;
        } else if (id == R.id.ButtonIrAGoogleNav) {
            openGoogleNav(waypoint);
        }
        // Reached after the edit, delete and navigation branches; the dialog closes once the
        // action is started.
        dismissCurrentDialog();
    }

    public final void openGoogleNav(MapOverlayItem waypoint) {
        GoogleNavigation.launch(this, waypoint);
    }

    /**
     * Confirm-button callback. It deletes from the recorded track and redraws markers through
     * refreshMapView. The dialog arguments are unused.
     */
    public final void deleteWaypoint(MapOverlayItem waypoint, DialogInterface dialog, int which) {
        TrackLogger.getInstance().deleteWaypoint(waypoint);
        refreshMapView();
    }

    /**
     * Confirm-button callback for non-editable waypoints. It removes the waypoint from the route
     * tracker and reloads the map.
     */
    public final void removeWaypoint(MapOverlayItem waypoint, DialogInterface dialog, int which) {
        RouteTracker.getInstance().removeWaypoint(waypoint);
        reloadMap();
    }

    /**
     * Moves to the first point of the current track. A track with no points gives null and the
     * camera stays put.
     */
    public final void moveToTrack() {
        GeoPoint point = TrackLogger.getInstance().getCurrentTrack().getFirstPoint();
        if (point != null) {
            this.moveCamera(point.latitude, point.longitude);
        }
    }

    /**
     * Nothing happens when no route is set or the route has no first point.
     */
    public final void moveToRoute() {
        if (this.routeSource != null) {
            GeoPoint point = this.routeSource.getFirstPoint();
            if (point != null) {
                this.moveCamera(point.latitude, point.longitude);
            }
        }
    }

    /**
     * Offers four targets, and each choice is routed through onPickerAction.
     */
    public final void showPickerDialog() {
        MoveTargetDialog.showMoveDialog(this, item -> onPickerAction(item),
                MoveTargetDialog.MoveTarget.POINT, MoveTargetDialog.MoveTarget.TRACK,
                MoveTargetDialog.MoveTarget.ROUTE, MoveTargetDialog.MoveTarget.GPS);
    }

    /**
     * POINT opens the coordinate dialog, and TRACK and ROUTE move to their first points. GPS moves
     * to the last known location and does nothing when there is no fix.
     */
    public final void onPickerAction(MoveTargetDialog.MoveTarget target) {
        switch (target) {
            case POINT:
                addPoint();
                break;
            case TRACK:
                moveToTrack();
                break;
            case ROUTE:
                moveToRoute();
                break;
            case GPS:
                Location loc = LocationService.getInstance().getLastLocation(true);
                if (loc != null) {
                    this.moveCamera(loc.getLatitude(), loc.getLongitude());
                }
                break;
        }
    }

    /**
     * Runs on the worker executor, started for request code 44, and hands the result back to the
     * UI thread.
     */
    public final void loadWaypointForEdit(long id) {
        MapOverlayItem waypoint = TrackRepository.findTrack(id, true);
        runOnUiThread(() -> onWaypointLoaded(waypoint));
    }

    /**
     * The destroyed and finishing check is needed because the worker may finish after the screen
     * has closed. The progress dialog opened before the worker started is dismissed here. Only
     * items with trackId greater than -1 are added.
     */
    public final void onWaypointLoaded(MapOverlayItem item) {
        if (destroyed || isFinishing()) {
            return;
        }
        dismissProgressDialog();
        if (item != null) {
            if (item.trackId > -1L) {
                TrackLogger.getInstance().addWaypoint(item);
                refreshMapView();
            }
        }
    }

    /**
     * Shows a progress dialog and looks up the waypoint on the worker thread. onWaypointRemoved
     * dismisses the dialog later on the UI thread.
     */
    public final void loadWaypoint(final long id) {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerExecutor().execute(() -> loadWaypoint2(id));
    }

    public final void loadWaypoint2(long id) {
        // Same lookup as loadWaypointForEdit but with false as the second argument.
        MapOverlayItem waypoint = TrackRepository.findTrack(id, false);
        runOnUiThread(() -> onWaypointRemoved(waypoint));
    }

    /**
     * Runs on the UI thread. It refreshes the item and saves it into its track when trackId is 0
     * or more, which for a long is the same test as greater than -1.
     */
    public final void onWaypointRemoved(MapOverlayItem item) {
        if (destroyed || isFinishing()) {
            return;
        }
        dismissProgressDialog();
        if (item != null) {
            if (item.trackId >= 0L) {
                item.refresh(false);
                TrackLogger.getInstance().saveWaypointToTrack(item, true);
                refreshMapView();
            }
        }
    }

    public final void moveCamera(double latitude, double longitude) {
        LoadOptions.Builder builder = new LoadOptions.Builder();
        // setCoordinates takes longitude first, so the arguments are swapped relative to this
        // method's parameters.
        Listener.setCoordinates(longitude, latitude);
        LoadOptions.Builder b2 = builder.setCallback(null);
        // The stored zoomLevel is applied only while rotateDir is set.
        if (rotateDir) {
            b2.setOpacity(zoomLevel);
        }
        b2.build();
        throw null;
    }

    /**
     * Passes this activity as listener, so the entered position arrives in onCoordinatesChanged
     * and its range checks.
     */
    public final void addPoint() {
        new CoordinatesDialog(this, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                Double.NaN, Double.NaN, false, false,
                this, R.string.qa_move_map2);
    }

    /**
     * Releases any earlier lock first, so at most one lock is held and a repeat call does not
     * leave one held. The lock level comes from config.maxRetries and the tag is the activity's
     * toString.
     */
    public final void acquireWakeLock() {
        releaseWakeLock();

        PowerManager powerMgr = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        wakeLock = powerMgr.newWakeLock(aplicacion.config.maxRetries, this.toString());
        wakeLock.acquire();
    }

    /**
     * Can be called any number of times: a missing or already released lock is skipped and the
     * field is cleared.
     */
    public final void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;

    }

    /**
     * extGps flips only when the TrackLogger call returns true, so a refused change leaves the
     * flag and the menu check mark unchanged.
     */
    public final void toggleExtGps() {
        if (extGps) {
            if (TrackLogger.getInstance().tryStartRecording()) {
                extGps = false;
            }
        } else if (TrackLogger.getInstance().canResumeRecording()) {
            extGps = true;
        }
    }

    public final void addWaypoint(boolean addPhoto) {
        if (aplicacion.config.enlarged) {
            TrackLogger.getInstance().getVisibleLocation();
        }
        boolean wptWithoutPoint = aplicacion.config.enlarged;
        mapView.getMapboxMap();
        throw null;
    }

    public final void stopLogging() {
        mapView.getMapboxMap();
        throw null;
    }

    /**
     * Runs when the activity is not paused, or when reentrant forces it. With trackId above -1 it
     * only sets one row height on the map view. Otherwise it pauses the widgets, rebuilds them
     * when the time differs from lastDashUpdate (or reentrant is set) and the map has a width,
     * then resumes them.
     */
    public final void updateDashboard(boolean reentrant) {
        int dashHeight;
        if (reentrant || !paused) {
            if (trackId > -1L) {
                MapViews.Companion.setZoom(mapView,
                        getResources().getDimension(R.dimen.dash_new_alto));
            } else {
                if (!paused) {
                    dashLifecycle.pause(dashWidgets);
                }
                long time = AppFonts.currentTime();
                int mapHeight = mapView.getHeight();
                int mapWidth = mapView.getWidth();
                if (!(time == lastDashUpdate && !reentrant) && mapWidth > 0) {
                    ArrayList widgetViews = new ArrayList();
                    AppFonts.recycle(dashWidgets);
                    AppFonts appFonts = dashBuilder;
                    // Widget width is the map width minus the side insets, for example 1080 - 0 -
                    // 48 = 1032. With showDash off the list is empty and only the container is
                    // resized.
                    dashWidgets = showDash ? appFonts.buildWidgets(this, widgetViews, mapWidth - insetLeft - insetRight, time, newDashStyle ? AppFonts.LayoutMode.NUEVO : AppFonts.LayoutMode.ANTIGUO, null) : new ArrayList();
                    dashLayout.removeAllViews();
                    int itemCount = widgetViews.size();
                    // Views are added in reverse order of the list the builder filled.
                    for (int i = itemCount - 1; i >= 0; i--) {
                        dashLayout.addView((View) widgetViews.get(i));
                    }
                    if (newDashStyle) {
                        // The container wraps its content unless the rows exceed half the map
                        // height. For example, with a 600 px map and 40 px rows, 5 rows (200)
                        // wrap, while 10 rows (400) are capped at 300.
                        dashHeight = (int) (itemCount * getResources().getDimension(R.dimen.dash_new_alto));
                        int halfMapHeight = mapHeight / 2;
                        dashContainer.setLayoutParams(new LinearLayout.
                                LayoutParams(-2, dashHeight <= halfMapHeight ? -2 : halfMapHeight));
                    } else {
                        dashHeight = (int) (itemCount * getResources().getDimension(R.dimen.dash_alto));
                        int halfMapHeight = mapHeight / 2;
                        dashContainer.setLayoutParams(new LinearLayout.
                                LayoutParams(-2, dashHeight <= halfMapHeight ? -2 : halfMapHeight));
                    }
                    clearDashWidgets();
                    lastDashUpdate = time;
                    // The map view is given the uncapped dashboard height plus one extra row.
                    MapViews.Companion.setZoom(mapView,
                            dashHeight + (newDashStyle ? getResources().getDimension(R.dimen.dash_new_alto) : getResources().getDimension(R.dimen.dash_alto)));
                }
                if (!paused) {
                    dashLifecycle.resume(dashWidgets);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passes a null bundle to the parent, so the saved state is not restored there; only
        // photoUri is restored, separately.
        super.onCreate((Bundle) null, Aplicacion.instance.config.pivotX);
        handler = new ActivityHandler(this);
        restorePhotoUri(savedInstanceState);
        KeySetup.setKey(PurchaseUtils.getEncodedKeyA());
        // The layout must be set before the view lookups that follow.
        setContentView(R.layout.activity_3d_mapviewer);
        mapView = (MapView) findViewById(R.id.mapView);
        gpsButton = (ImageView) findViewById(R.id.bt_gps);
        gpsButton.setVisibility(View.INVISIBLE);
        centerButton = (ImageView) findViewById(R.id.iv_c);
        extGps = aplicacion.config.subtitle;

        followingGps = aplicacion.config.floating;
        // The centre button is shown only when not following GPS.
        if (followingGps == false) {
            centerButton.setVisibility(View.VISIBLE);
        }
        mapPath = PreferenceStore.getDefault().getString("mb_prf_3d", "");
        mapProfileName = PreferenceStore.getDefault().getString("mb_prf_3d_nm",
                getString(R.string.satellite));
        this.initialLat = this.getIntent().getDoubleExtra("lat", 0.0);
        this.initialLon = this.getIntent().getDoubleExtra("lon", 0.0);
        this.initialLevel = this.getIntent().getIntExtra("lvl", 10);
        trackIconState = !aplicacion.config.flatten ? (aplicacion.config.backgroundEnabled && aplicacion.config.xOffset == 2 ? (aplicacion.config.zIndex == -1580318 ? aplicacion.config.fillColor : aplicacion.config.endColor) : aplicacion.config.alpha) : aplicacion.config.endColor;
        // Preferences are loaded before ButtonActions is created and before the map is loaded,
        // because moveCamera and the style depend on these flags.
        loadPreferences();
        keyHandler = new ButtonActions(this);

        if (loadMapFile(mapPath, mapProfileName, false)) {
            MapStarter.start(mapView);
            throw null;
        }
    }

    /**
     * Stores the path and name first, so the rest of the screen sees the new choice. A file path
     * that doesn't end in ".map.json" closes the activity and returns false. The tile server is
     * created only once and is reused by later reloads from onAction.
     */
    public final boolean loadMapFile(String mapPath, String mapProfileName, boolean forceOffline) {
        this.mapPath = mapPath;
        this.mapProfileName = mapProfileName;

        if (!mapPath.startsWith("mapbox")) {
            if (!this.mapPath.endsWith(".map.json")) {
                finish();
                return false;
            }
            if (tileServer == null) {
                tileServer = new TileHttpServer(this.mapPath);
                tileServer.start();
            }

            try {
                this.mapView.getMapboxMap();
                new String(FileUtils.readBytes(new File(this.mapPath)));
                ActivityHolder holder = new ActivityHolder(this, forceOffline);
                MapLoader loader = new MapLoader();
            } catch (IOException e) {
                this.mapPath = "";
                this.mapProfileName = getString(R.string.satellite);
                this.mapView.getMapboxMap();
                loadTerrainStyle("");
                ActivityHolder holder = new ActivityHolder(this, forceOffline);
                MapLoader loader = new MapLoader();
                throw null;
            }
            throw null;
        }
        // Names starting with "mapbox" skip the tile server and go straight to the terrain style.
        mapView.getMapboxMap();
        loadTerrainStyle(this.mapPath);
        ActivityHolder holder = new ActivityHolder(this, forceOffline);
        MapLoader loader = new MapLoader();
        throw null;
    }

    /**
     * Adds the source "TERRAIN_SOURCE" for the terrain data to the style and applies terrain from
     * it with heights scaled by 1.1, so a 1000 m rise is drawn as 1100 m.
     */
    public final MapStyle loadTerrainStyle(String mapPath) {
        StyleBuilder builder = new StyleBuilder(mapPath);
        SourceSpec sourceSpec = new SourceSpec(new SourceSpec.Builder("TERRAIN_SOURCE")
        .setType(514));
        sourceSpec.setUrl("mapbox://mapbox.mapbox-terrain-dem-v1");
        builder.addSource(sourceSpec);
        TerrainConfig terrain = new TerrainConfig("TERRAIN_SOURCE");
        terrain.setExaggeration(1.1);
        builder.setTerrain(terrain);
        builder.build();
        return null;
    }



    /**
     * Needs location permission and otherwise does nothing. When GPS is already on (floating), it
     * refuses while recording and otherwise resets the puck and stops logging, so it works as an
     * off switch. When GPS is off, it starts recording in mode 3 with the extGps setting.
     */
    public final void startTrack() {
        if (PermissionUtils.hasLocationPermission(this)) {
            followingGps = true;
            if (aplicacion.config.floating) {
                if (aplicacion.config.enlarged) {
                    aplicacion.showMessage(R.string.disable_logging_first, 0, 3);
                } else {
                    initLocationPuck();
                    TrackLogger.getInstance().stopLogging(0, handler, false);
                }
            } else {
                int startError = TrackLogger.getInstance().startRecording(extGps, 3);
                if (startError > 0) {
                    aplicacion.showMessage(R.string.error_gps_no_enabled, 1, 3);
                } else {
                    startGpsPuck();
                }
            }

            // Buttons and the GPS menu item are updated from config.floating after the call, and
            // the SERVICIO event then refreshes the record icon and the dashboard.
            centerButton.setVisibility(aplicacion.config.floating ? View.INVISIBLE : View.VISIBLE);
            gpsButton.setVisibility(View.INVISIBLE);
            if (gpsMenuItem != null) {
                gpsMenuItem.setTitle(aplicacion.config.floating ? R.string.qa_trk_gps_off
                        : R.string.qa_trk_gps)
                        .setIcon(DrawableUtils.getTintedDrawable(aplicacion.config.floating ? R.drawable.botones_gps_on
                                : R.drawable.botones_gps_off, trackIconState));
            }
            serviceEventListener.onServiceEvent(new GeofenceEvent(GeofenceEvent.EventType.SERVICIO));
        }
    }

    /**
     * Without location permission it only shows the GPS error message.
     */
    public final void startGpsPuck() {
        if (PermissionUtils.hasLocationPermission(this)) {
            MapViewHelper.createMapAdapter(mapView);
            throw null;
        } else {
            safeToast(R.string.error_gps_no_enabled, 2);
        }
    }

    /**
     * Returns true for every item, including ids it doesn't handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        int i = menu.getItemId();
        if (i == android.R.id.home) {
            exit();
        } else if (i == R.id.nav_start_rec2) {
            startRecording();
        } else if (i == R.id.nav_start_gps2) {
            startTrack();
        } else if (i == R.id.nav_new_wpt) {
            addWaypoint(false);
        } else if (i == R.id.nav_ext_gps) {
            // the check mark is set from the value after the toggle runs.
            toggleExtGps();
            // The item's check mark follows extGps, which keeps its old value if toggleExtGps is
            // refused.
            menu.setChecked(extGps);
        } else if (i == R.id.nav_new_photo) {
            addWaypoint(true);
        }
        return true;

    }

    @Override
    public void onResume() {
        super.onResume();
        // The application is marked silenced while this screen is in the foreground, and onPause
        // clears the mark.
        aplicacion.setSilenced(true);
        ResumeHelper.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        aplicacion.setSilenced(false);
        releaseWakeLock();
        // Saving layers here stores the current overlay choices each time the screen leaves the
        // foreground.
        saveLayers();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopMapTasks();
    }

    @Override
    public void onStart() {
        super.onStart();
        startMapTasks();
    }

    @Override
    public void onDestroy() {
        // The local tile server stops before the map view is destroyed.
        if (tileServer != null) tileServer.stop();
        MapLifecycle.destroy(mapView);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to exit first. ButtonActions then gets first claim on any key before the
        // volume and zoom handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
        }
        if (keyHandler.handleKey(keyCode)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Voice control takes precedence over zoom on both volume keys. Returning false lets
            // the system change the volume.
            if (volumeVoice) {
                SpeechUtils.toggleVoice(this, false);
                return true;
            }
            if (zoomWithVolumeKeys) {
                zoomOut();
                return true;
            }
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (volumeVoice) {
                SpeechUtils.toggleVoice(this, false);
                return true;
            }
            if (zoomWithVolumeKeys) {
                zoomIn();
                return true;
            }
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_ZOOM_IN) {
            zoomIn();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_ZOOM_OUT) {
            zoomOut();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MediaCaptureHelper.MediaRequest request = this.photoUri;
        // Only a pending request is stored, so restorePhotoUri leaves photoUri null otherwise.
        if (request != null) {
            outState.putSerializable("photoUriS", request);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // From API 28 the window's cutout mode is set before the window is drawn.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            WindowHelper.setCutoutMode(params, 1);
            getWindow().setAttributes(params);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Flags are reapplied on every focus gain, choosing immersive or plain mode from
        // config.fillEnabled.
        if (hasFocus) {
            if (aplicacion.config.fillEnabled) {
                applyImmersiveFlags();
            } else {
                applyWindowFlags();
            }
        }
    }

    @Override
    public WindowInsetsCompat setInsets(WindowInsetsCompat insets) {
        Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        // Each side takes the larger of the bar and cutout insets, for example bar top 24 and
        // cutout top 80 give 80.
        int top = Math.max(barInsets.top, cutoutInsets.top);
        int right = Math.max(barInsets.right, cutoutInsets.right);
        int left = Math.max(barInsets.left, cutoutInsets.left);
        int bottom;
        // in immersive mode the bottom bar is hidden, so no bottom padding
        if (aplicacion.config.fillEnabled) {
            bottom = 0;
        } else {
            bottom = Math.max(barInsets.bottom, cutoutInsets.bottom);
        }
        // Unchanged insets are consumed without padding or touching the map view again.
        if (insetTop == top && insetLeft == left && insetRight == right && insetBottom == bottom) {
            return WindowInsetsCompat.CONSUMED;
        }
        insetTop = top;
        insetLeft = left;
        insetRight = right;
        insetBottom = bottom;
        // Top padding goes to the top bar container and bottom padding to the bottom container.
        findViewById(R.id.ll).setPadding(0, top, 0, 0);
        findViewById(R.id.down_cap).setPadding(0, 0, 0, bottom);
        MapViewInsets.apply(mapView);
        throw null;
    }

    /**
     * The index must be valid in both parallel lists. For example, key "osm" with value 0.7 gives
     * "osm;0.7".
     */
    public final String getLayerEntry(int index) {
        return ((HttpMapSource) this.layers.get(index)).getKey() + ";" + this.layerValues.get(index);
    }

    /**
     * Dialog choice handler for continuing the track (mode 1). The other handlers below use mode 2
     * and mode 0.
     */
    public final void onContinueTrack(DialogInterface dialog, int which) {
        if (!startService(1)) {
            safeToast(R.string.error_gps_no_enabled, 3);
        }
    }

    public final void onNewSegment(DialogInterface dialog, int which) {
        if (!startService(2)) {
            safeToast(R.string.error_gps_no_enabled, 3);
        }
    }

    /**
     * Stops the current logging before starting a new track in mode 0.
     */
    public final void onNewTrack(DialogInterface dialog, int which) {
        stopLogging();
        if (!startService(0)) {
            safeToast(R.string.error_gps_no_enabled, 3);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 8788 is forwarded to the speech permission handler.
        if (requestCode == 8788) {
            SpeechUtils.onPermissionResult(this, requestCode, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Code 6 finishes a photo capture, and code 8781 passes recognised speech on. Code 44
        // loads an edited waypoint on the worker thread. Any other code with a "wpt_id" extra
        // takes the loadWaypoint path, so the 44 check must come before that fallback.
        if (requestCode == 6) {
            photoUri = MediaCaptureHelper.handlePhotoResult(photoUri, intent, resultCode);
            refreshMapView();
        } else if (requestCode == 8781) {
            // Voice recognition results
            if (resultCode == RESULT_OK && intent != null) {
                ArrayList<String> results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                SpeechUtils.handleSpeechResults(this, results);
            }
        } else if (44 == requestCode) {
            if (intent != null) {
                final long id = intent.getLongExtra("wpt_id", -1L);
                if (id > -1L) {
                    displayProgressDialog(getString(R.string.proceso_largo), null, false);
                    aplicacion.getWorkerExecutor().execute(() -> loadWaypointForEdit(id));
                }
            }
        } else if (intent != null) {
            long id = intent.getLongExtra("wpt_id", -1L);
            if (id > -1L) {
                loadWaypoint(id);
            }
        }
    }

    @Override
    public void manageHandlerMessage(Message msg) {
        switch (msg.what) {
            case 268431361:
                if (!destroyed && !isFinishing()) {
                    ExportUtils.checkTooShortTrack(this, TrackLogger.getInstance().getCurrentTrack(), this::stopLogging, 7777);
                }
                break;
            case 268431362:
                if (!destroyed && !isFinishing()) {
                    safeToast(R.string.error_no_log_create, 3);
                }
                break;
        }
    }

    /**
     * Called when the bottom panel closes; it clears the panel flag and shows the dashboard again.
     */
    @Override
    public void dismiss() {
        bottomPanelOpen = false;
        dashLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Picking the map that is already loaded only closes the dialog.
     */
    public final void onMapSelected(List mapboxSources, String[] names, DialogInterface dialog, int which) {
        String name = getMapName(which, mapboxSources);
        if (!name.equals(mapPath)) {
            mapView.getMapboxMap();
            throw null;
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Indices 0 to 7 always return "". From 8 on, the index selects a source offset by 8, for
     * example which 10 gives source 2. An index past the end returns "".
     */
    public final String getMapName(int which, List mapboxSources) {
        switch (which) {
            case 0:
                return "";
            case 1:
                return "";
            case 2:
                return "";
            case 3:
                return "";
            case 4:
                return "";
            case 5:
                return "";
            case 6:
                return "";
            case 7:
                return "";
            default:
                // other maps
                int pos = which - 8;
                if (pos < mapboxSources.size()) {
                    return ((MapSource) mapboxSources.get(pos)).getName();
                }
                return "";
        }
    }

    /**
     * Filter for changeMap: only MBTiles sources of the Mapbox kind are listed.
     */
    public static boolean isMapboxMbtiles(MapSource source) {
        return source.getKind() == MapSource.LayerKind.MAPBOX_MBTILES;
    }

    public static void dismissDialog(final DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Each toggle flips its field, saves it under the key loadPreferences reads, and refreshes
     * only what it affects: markers, dashboard or camera. Shadows and contour flip global config
     * flags and reload the current map, which reuses the running tile server. Always returns
     * false.
     */
    @Override
    public boolean onAction(int key, Object data) {
        if (key == R.id.nav_rotate_dir) {
            rotateDir = !rotateDir;
            PreferenceStore.editor(aplicacion.config.placeholder).putBoolean("3d_iu_rb", rotateDir).apply();
            applyRotateDir();
        } else if (key == R.id.nav_show_names) {
            showNames = !showNames;
            PreferenceStore.editor(aplicacion.config.placeholder).putBoolean("3d_iu_st", showNames).apply();
            refreshMarkers();
        } else if (key == R.id.nav_show_dash) {
            showDash = !showDash;
            PreferenceStore.editor(aplicacion.config.placeholder).putBoolean("3d_iu_sd", showDash).apply();
            refreshDashboard();
        } else if (key == R.id.nav_allow_overlap) {
            allowOverlap = !allowOverlap;
            PreferenceStore.editor(aplicacion.config.placeholder).putBoolean("3d_iu_a_o", allowOverlap).apply();
            refreshMarkers();
        } else if (key == R.id.nav_clusterize) {
            clusterize = !clusterize;
            PreferenceStore.editor(aplicacion.config.placeholder).putBoolean("3d_iu_clus", clusterize).apply();
            refreshMarkers();
        } else if (key == R.id.nav_def_puck) {
            defPuck = !defPuck;
            PreferenceStore.editor(aplicacion.config.placeholder).putBoolean("def_puck", defPuck).apply();
            // The puck is rebuilt only while GPS is on.
            if (aplicacion.config.floating) {
                initLocationPuck();
                startGpsPuck();
            }
        } else if (key == R.id.nav_move_map) {
            showPickerDialog();
        } else if (key == R.id.button_mb_off) {
            turnOffMapbox();
        } else if (key == R.id.nav_add_shadows) {
            Aplicacion.instance.config.neutral = !Aplicacion.instance.config.neutral;
            loadMapFile(mapPath, mapProfileName, false);
        } else if (key == R.id.nav_contour) {
            Aplicacion.instance.config.forceLtr = !Aplicacion.instance.config.forceLtr;
            loadMapFile(mapPath, mapProfileName, false);
        }
        return false;
    }

    public final void runMapUpdate() {
        mapView.getMapboxMap();
        throw null;
    }

    /**
     * Runnable form of runMapUpdate, so a map update can be posted or scheduled.
     */
    public final Runnable updateTask = () -> runMapUpdate();

    /**
     * Registered in startMapTasks and removed in stopMapTasks, so it receives events only between
     * onStart and onStop.
     */
    public final LocationListener2 trackListener = new LocationListener2() {
        @Override
        public void onLocationEvent(LocationEvent event) {
            long time = System.currentTimeMillis();
        }
    };

    /**
     * Fired by startService and startTrack. On SERVICIO events it repeats onPrepareOptionsMenu's
     * icon logic and rebuilds the dashboard, but only after the record item exists and while the
     * screen is not finishing.
     */
    public final ServiceEventListener serviceEventListener =new ServiceEventListener() {
        @Override
        public void onServiceEvent(GeofenceEvent event) {
            if( !isFinishing() && event.type == GeofenceEvent.EventType.SERVICIO && recMenuItem != null) {
                if(aplicacion.config.enlarged)
                    recMenuItem.setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_tracklogging_stop,Aplicacion.instance.config.alpha));
                else
                    recMenuItem.setIcon(
                            trackIconState == aplicacion.config.endColor ?R.drawable.rec_d : R.drawable.rec_l);

                gpsMenuItem.setVisible(!aplicacion.config.enlarged)
                .setTitle(aplicacion.config.floating ?R.string.qa_trk_gps_off: R.string.qa_trk_gps)
                        .setIcon(DrawableUtils.getTintedDrawable(
                                aplicacion.config.floating ?R.drawable.botones_gps_on : R.drawable.botones_gps_off,trackIconState));

                updateDashboard(false);
            }

        }
    };

    public final TrackLogger.TrackListener mapListener = new TrackLogger.TrackListener() {

        @Override
        public void onPointAdded(TrackPoint point, boolean recorded) {
            mapView.getMapboxMap();
            throw null;
        }

        @Override
        public void onWaypointAdded(MapOverlayItem item) {
            refreshMapView();
        }
    };

    public final PlaceListener placeListener = new PlaceListener() {
    };

    public final PointListener pointListener = new PointListener() {
    };

    public final GpsListener gpsListener = new GpsListenerAdapter(this);

    public final OverlayListener overlayListener = new OverlayListener() {
    };

    public final CameraListener cameraListener = new CameraListenerAdapter(this);

    /**
     * Shared click handler for the waypoint buttons; the waypoint is read from each view's tag.
     */
    public final View.OnClickListener clickListener = view -> onWaypointButtonClick(view);

}
