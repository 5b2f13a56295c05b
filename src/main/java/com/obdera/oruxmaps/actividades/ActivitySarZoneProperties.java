/*
 * Lets the user edit a search zone's name, description and boundary shape on an embedded map, and
 * returns the saved zone to the caller. onCreate builds a MapController and a ToolPanel that wraps
 * a TrackOverlay drawing tool, then either loads the zone by id through a reactive query or
 * creates a new one. applyZone copies the zone into the text fields and the drawing tool. Map
 * gestures arrive through the pan and gesture callbacks and are passed to the ToolPanel. The
 * accept action saves the boundary track and then the zone on the worker executor before
 * finishing. The import action merges picked files into one track that replaces the boundary.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MapViewport;
import com.obdera.oruxmaps.misviews.MyImageButtonView;
import com.obdera.oruxmaps.sar.modelo.SarZone;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AlertDialogBuilder;
import unnamed.AppEvent;
import unnamed.AppEventListener;
import unnamed.BottomSheetPanel;
import unnamed.ChoiceDialog2;
import unnamed.CoefficientProvider;
import unnamed.CoordinateFormatter;
import unnamed.CustomDialog;
import unnamed.Disposable;
import unnamed.DisposableGroup;
import unnamed.DrawableUtils;
import unnamed.FileUtils;
import unnamed.Geodesy;
import unnamed.GeoPoint;
import unnamed.IconEntry;
import unnamed.WptTypeDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import unnamed.ItemVertex;
import unnamed.ItemsDialog;
import unnamed.ListUtils;
import unnamed.LocationService;
import unnamed.MainScheduler;
import unnamed.MapLockObserver;
import unnamed.MapNameResolver;
import unnamed.MapOverlayItem;
import unnamed.MapSource;
import unnamed.MapToolListener;
import unnamed.PolylineShape;
import unnamed.PreferenceStore;
import unnamed.ResultCallback;
import unnamed.SearchRepository;
import unnamed.StringUtils2;
import unnamed.ThreadSchedulers;
import androidx.core.widget.ImageViewCompat;
import unnamed.ToolPickerDialog;
import unnamed.Track;
import unnamed.TrackDbHelper;
import unnamed.TrackImporter;
import unnamed.TrackLogger;
import unnamed.TrackOverlay;
import unnamed.Waypoint;

public class ActivitySarZoneProperties extends MiSherlockFragmentActivity implements MapController.PanListener, MapController.GestureListener, WptTypeDialog.OnTypeSelectedListener {
    /**
     * True only while this activity has started track logging in onResume, so onPause stops
     * logging only when this activity started it.
     */
    public boolean serviceStarted;
    /**
     * Forces exit to treat the boundary as changed; set by resetTrack and onTrackLoaded, whose
     * edits may leave the point count the same.
     */
    public boolean modified;
    /**
     * Stays null until applyZone runs; if loading fails it stays null and exit just cancels.
     */
    public SarZone zone;
    public EditText nameEdit;
    public EditText descrEdit;
    /**
     * Point count plus marker count of the boundary when it was last applied; exit compares the
     * live count against it. Example: 10 points and 2 markers give 12, and adding one point makes
     * 13, so the zone counts as changed.
     */
    public int pointCount = 0;
    // Última selección de mapa; se guarda en onPause.
    public final MapNameResolver selection = new MapNameResolver();

    /**
     * Holds the zone-loading subscription so onDestroy can dispose it and onZoneLoaded never runs
     * on a destroyed activity.
     */
    public final DisposableGroup disposables = new DisposableGroup();
    /**
     * Both viewports are handed to MapController and both are hidden when no map source can be
     * resolved.
     */
    public View mapView;
    public View mapViewOld;
    public MapController mapController;
    public ToolPanel toolPanel;
    /**
     * Midpoint of the boundary's bounds, set by applyZone; a zero latitude or longitude is treated
     * as "no center" by applyZone and centerMap.
     */
    public double latitude;
    public double longitude;

    /**
     * Registered for REFRESH in onResume and unregistered in onPause, so redraws happen only while
     * the activity is in the foreground.
     */
    public final AppEventListener refreshListener = pq -> refreshMap(pq);
    /**
     * Registered for location changes only between onResume and onPause; it refreshes the
     * coordinates label.
     */
    public final ResultCallback locationListener = bq -> onLocation(bq);

    private MapSource currentMap() {
        return resolveCurrentMap();
    }

    /**
     * The null check covers an event arriving when onCreate returned early and no controller was
     * built.
     */
    private void refreshMap(AppEvent pq) {
        if (mapController != null) mapController.invalidateMap();
    }

    /**
     * Casts the untyped lists from the pick callback to the element types onFilesPicked expects.
     */
    private void filesPickedDispatch(List paths, List uris, List mimeTypes) {
        onFilesPicked((List<String>) paths, (List<Uri>) uris, (List<String>) mimeTypes);
    }

    /**
     * Paths take precedence: when a path list is given, URIs are ignored; otherwise the URIs are
     * imported with the MIME type at the same index. An empty list starts no import.
     */
    private void onFilesPicked(List<String> files, List<Uri> uris, List<String> fileTypes) {
        if (files != null) {
            if (!files.isEmpty()) importFiles(files.toArray(new String[0]), null, null);
        } else if (!uris.isEmpty()) importFiles(null, uris.toArray(new Uri[0]), fileTypes.toArray(new String[0]));
    }

    @Override
    public boolean mustApplyInsets() {
        return true;
    }

    @Override
    public WindowInsetsCompat setInsets(WindowInsetsCompat insets) {
        // Each padding is the larger of the system-bar and status-bar inset on that side.
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets statusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        int topPad = Math.max(systemBars.top, statusBar.top);
        int rightPad = Math.max(systemBars.right, statusBar.right);
        int leftPad = Math.max(systemBars.left, statusBar.left);
        int bottomPad = Math.max(systemBars.bottom, statusBar.bottom);
        View statusBarView = findViewById(R.id.appbarlayout);
        if (statusBarView != null) {
            // The app bar absorbs the top and side insets and the main content only the bottom
            // inset, so nothing is padded twice.
            statusBarView.setPadding(leftPad, topPad, rightPad, 0);
        }
        findViewById(R.id.main).setPadding(0, 0, 0, bottomPad);
        // Returns CONSUMED so the insets are reported as fully used by these paddings.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Picks the map source and the start position, then defers centering. If the controller
     * already has a recorder map, its last location and map mode are kept; otherwise the map's
     * default zoom for a blank location is used.
     */
    private void initMapView() {
        MapSource mapSource = currentMap();
        if (mapSource != null) {
            MapSource recordermap = mapController.getRecorder();
            // A fresh Location has latitude and longitude 0, which centerMap may overwrite with
            // the zone center.
            Location loc = new Location("");
            int initialzoom = mapSource.getDefaultZoom(loc);
            Location startLoc = recordermap != null ? mapController.getLastLocation() : loc;
            int mapMode = recordermap == null ? initialzoom : mapController.getMapMode();
            // Posted rather than run now, so centerMap reads latitude and longitude when it runs
            // instead of at this point in onCreate.
            aplicacion.post(() -> centerMap(mapSource, mapMode, startLoc, recordermap));
        } else {
            // With no map source at all, both viewports are hidden instead of showing an empty
            // map.
            mapView.setVisibility(View.INVISIBLE);
            mapViewOld.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Exactly one of files or uris is expected to be non-null; loadFiles runs on the worker and
     * dismisses the progress dialog it opened.
     */
    private void importFiles(String[] files, Uri[] uris, String[] fileTypes) {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerExecutor().submit(() -> loadFiles(files, uris, fileTypes));
    }

    /**
     * Passes resetTrack as the dialog callback, which marks the zone modified and rebuilds the
     * drawn path.
     */
    private void showPickedItems(List items) {
        ItemsDialog.show(this, items, () -> resetTrack());
    }

    /**
     * Does nothing without a last fix or without a loaded map; otherwise it animates the map to
     * the fix.
     */
    public void followGps(View v) {
        Location loc = LocationService.getInstance().getLastLocation(true);
        if (loc == null) return;
        if (mapController.hasMap())
            mapController.animateTo(loc.getLatitude(), loc.getLongitude(), 0f, 0f);
    }

    public void openNewMap(View v) {
        openMapSelector();
    }

    private void openMapSelector() {
        // Request code 3 is matched in onActivityResult to apply the chosen map.
        if (!mapController.hasMap()) return;
        Intent intent = new Intent(this, ActivityMapSelector3.class);
        startActivityForResult(intent, 3);
    }

    /**
     * Decides whether to cancel, save only the zone, or save the boundary track first. The zone
     * counts as changed when modified is set or the point-plus-marker count differs from
     * pointCount; an edit that keeps the count the same counts only through modified. With no
     * change and identical name and description, it returns RESULT_CANCELED.
     */
    private void exit() {
        if (zone == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            boolean changed = modified;
            Track newTrack = ToolPanel.getTool(toolPanel).getTrack();
            newTrack.setGroup(StringUtils2.convert("--="));
            if (newTrack.size() + newTrack.getMarkers().size() != pointCount) changed = true;
            if (!changed && nameEdit.getText().toString().equals(zone.getName()) && descrEdit.getText().toString().equals(zone.getDescription())) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                zone.setName(nameEdit.getText().toString());
                zone.setDescription(descrEdit.getText().toString());
                // A boundary with no location clears the zone limits; an unchanged boundary with a
                // location keeps the existing limits and only the zone is saved.
                if (newTrack.hasLocation()) {
                    if (changed) {
                        zone.setZoneLimits(newTrack);
                        displayProgressDialog(getString(R.string.proceso_largo), null, false);
                        // Returns here because the chain continues in saveTrack, then
                        // onTrackSaved, then saveInBackground; falling through would start a
                        // second zone save.
                        aplicacion.getWorkerExecutor().submit(() -> saveTrack(newTrack));
                        return;
                    }
                } else {
                    zone.setZoneLimits(null);
                }
                saveInBackground();
            }
        }
    }

    /**
     * For tool indexes above 2 it returns true without touching the drawing. For indexes 0 to 2 it
     * passes the drag to the panel, redraws and returns false.
     */
    @Override
    public boolean onFling(boolean finalPan, float totalDeltaX, float totalDeltaY, float localDeltaX, float localDeltaY) {
        if (ToolPanel.getToolIndex(toolPanel) > 2) return true;
        toolPanel.onDrag(finalPan, totalDeltaX, totalDeltaY, localDeltaX, localDeltaY);
        mapController.invalidateMap();
        return false;
    }

    /**
     * Loads a zone into the UI and the drawing tool. The center comes from bounds indexes 0–1 for
     * latitude and 2–3 for longitude; for example, bounds [40, 42, -4, -2] give 41, -3. When the
     * zone has no limits, pointCount becomes 0 and the tool keeps its current track.
     */
    public final void applyZone(SarZone zone) {
        this.zone = zone;
        nameEdit = findViewById(R.id.et_name);
        nameEdit.setText(zone.getName());
        descrEdit = findViewById(R.id.et_descr);
        descrEdit.setText(zone.getDescription());
        Track sg = zone.getZoneLimits();
        if (sg != null) {
            pointCount = sg.size() + sg.getMarkers().size();
            ToolPanel.getTool(toolPanel).setTrack(sg);
            double[] bounds = sg.computeBounds(false);
            latitude = (bounds[0] + bounds[1]) / 2;
            longitude = (bounds[2] + bounds[3]) / 2;
            // Scrolls only when both coordinates are non-zero and a map is loaded; otherwise
            // centerMap uses them later.
            if (latitude != 0 && longitude != 0 && mapController.hasMap())
                mapController.scrollToLatLon(latitude, longitude);
        } else pointCount = 0;
    }

    @Override
    public void onTouchRelease() {
        // Ends the current stroke when the finger lifts.
        toolPanel.onDragEnd();
    }

    @Override
    public boolean onScroll(float x, float y) {
        // Uses the same index gate as onFling: only tools 0 to 2 start a stroke on the tool panel.
        if (ToolPanel.getToolIndex(toolPanel) > 2) return true;
        toolPanel.onPress(x, y);
        return false;
    }

    public void close(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    // Shows the last point, or the items next to the end of the last segment.
    public final void dispatchToolChange(TrackOverlay.EditEventType type) {
        switch (type) {
            case POI:
                if (ToolPanel.getTool(toolPanel).getTrack() != null && !ToolPanel.getTool(toolPanel).getTrack().getMarkers().isEmpty()) {
                    // The most recently added marker is the last one in the list.
                    int last = ToolPanel.getTool(toolPanel).getTrack().getMarkers().size() - 1;
                    showPickedItems(ListUtils.listOf(new Object[]{ToolPanel.getTool(toolPanel).getTrack().getMarkers().get(last)}));
                }
                break;
            case SEGMENT:
                if (ToolPanel.getTool(toolPanel).getTrack() != null && !ToolPanel.getTool(toolPanel).getTrack().getSegments().isEmpty()) {
                    PolylineShape segment = ToolPanel.getTool(toolPanel).getTrack().getSegments()
                            .get(ToolPanel.getTool(toolPanel).getTrack().getSegments().size() - 1);
                    GeoPoint end = segment.lastPoint();
                    if (end != null) {
                        List<MapOverlayItem> items = new ArrayList<>();
                        // Hit-tests the last segment at its own end point with tolerance 1.0 and
                        // collects any matching items for the picker.
                        segment.addPolygonIfHit(items, end.lat, end.lon, 1.0);
                        if (!items.isEmpty()) showPickedItems(items);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only tools 3 and 5 take pan gestures, and only while the controller has a track; the mode is
     * re-applied before the gesture is accepted.
     */
    @Override
    public boolean onPanStart(float x, float y) {
        if (ToolPanel.getToolIndex(toolPanel) != 3 && ToolPanel.getToolIndex(toolPanel) != 5) return false;
        if (mapController.getTrack() == null) return false;
        toolPanel.resetMode();
        return true;
    }

    @Override
    public void onPanMove(float x, float y) { }

    /**
     * Projects the screen point into map pixels. With tool 7 it shows the overlay items under that
     * point. Otherwise it converts the point to latitude and longitude with the track's
     * coefficients, looks up the elevation and passes the tap to the panel.
     */
    @Override
    public boolean onPanEnd(float x, float y) {
        ItemVertex newTrack = mapController.getTrack();
        if (newTrack == null) return true;
        CoefficientProvider coef = newTrack.getCoefficients();
        int[] point = mapController.projectPoints((int) x, (int) y, new int[2]);
        if (ToolPanel.getToolIndex(toolPanel) == 7) {
            List<MapOverlayItem> items = new ArrayList<>();
            mapController.drawOverlays(items, point[0], point[1]);
            if (!items.isEmpty()) showPickedItems(items);
            return true;
        }
        double[] latlon = new double[2];
        coef.getDoubleArray(point[0], point[1], latlon);
        float elev = Geodesy.getInstance().getElevation(latlon[0], latlon[1]);
        // The negated comparison also catches NaN: any elevation that is not above -1000, NaN
        // included, becomes 0.
        if (!(elev > -1000)) elev = 0;
        toolPanel.onTap(null, latlon[0], latlon[1], elev, point, true);
        return true;
    }

    /**
     * Request 3 with result 99 switches to the chosen map at its middle zoom index; with 9 zoom
     * levels that is index 4. Request 777 with RESULT_OK imports the picked files.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3) {
            if (data != null && resultCode == 99) {
                String mapName = data.getStringExtra("mapaName");
                if (mapName != null) {
                    Location loc = mapController.getLastLocation();
                    MapSource ms = aplicacion.dataStore.findMapByName(mapName);
                    if (ms != null)
                        mapController.setMapSource(ms, ms.zoomLevels.length / 2, 1, false, false, loc, false);
                }
            }
        } else if (requestCode == 777 && resultCode == Activity.RESULT_OK) {
            FileUtils.handlePickResult(data, (files, uris, fileTypes) -> filesPickedDispatch(files, uris, fileTypes));
        }
    }

    /**
     * The order matters. The controller must exist before ToolPanel, whose constructor adds the
     * overlay to it, and both must exist before applyZone. A missing idSearch extra aborts with an
     * exception. With a uuid extra the zone loads asynchronously; without one a new zone with an
     * empty name and description is created at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, Aplicacion.instance.config.theme);
        if (finishIfAppNotStarted()) return;
        setContentView(R.layout.activity_sar_zone_properties);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionBarNoBack(getString(R.string.zone));
        MapLockObserver.observe(this, locked -> onMapLockChanged(locked));
        String id = getIntent().getStringExtra("uuid");
        String idSearch = getIntent().getStringExtra("idSearch");
        if (idSearch == null) throw new RuntimeException("idsearch!!");
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        mapView = findViewById(R.id.mapaview);
        mapViewOld = findViewById(R.id.mapaview_old);
        mapController = new MapController((MapViewport) mapView, (MapViewport) mapViewOld, (ViewGroup) findViewById(R.id.mapViewHolder));
        toolPanel = new ToolPanel(mapController);
        mapController.setPanListener(this);
        mapController.setGestureListener(this);
        // The properties bottom sheet starts fully expanded.
        BottomSheetBehavior.from(findViewById(R.id.bs)).setState(BottomSheetBehavior.STATE_EXPANDED);
        initMapView();
        if (id != null) {
            loadZoneById(id);
        } else {
            SarZone kzone = new SarZone(idSearch, "", "");
            applyZone(kzone);
        }
    }

    /**
     * Item 200 opens the import confirmation, home cancels, and item 100 saves through exit.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.add(0, 200, 0, "");
        item.setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_bar_guardar_xhdpi, Aplicacion.instance.config.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item = menu.add(0, android.R.id.home, 0, R.string.cancel);
        item.setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ko, Aplicacion.instance.config.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item = menu.add(0, 100, 0, R.string.aceptar);
        item.setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ok, Aplicacion.instance.config.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the map controller and disposes any pending zone load, so no callback reaches
        // this activity after destruction.
        if (mapController != null) mapController.release();
        disposables.dispose();
    }

    /**
     * Home finishes with RESULT_CANCELED without saving, and item 100 runs exit. Items 100 and 200
     * return false after their action runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        } else if (item.getItemId() == 100) {
            exit();
        } else if (item.getItemId() == 200) confirmOverwrite();
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        aplicacion.serviceRegistry.pause();
        aplicacion.progressNotifier.unregister(Waypoint.LOCATION_CHANGED, locationListener);
        // Stops only the logging this activity started in onResume.
        if (serviceStarted) {
            TrackLogger.getInstance().stopLogging(0, null, false);
            serviceStarted = false;
        }
        if (mapController != null && mapController.getRecorder() != null) {
            // Stores the current map, position and mode under "ACT_SEL3", the key
            // resolveCurrentMap reads on the next start.
            selection.save(mapController.getRecorder(), null, mapController.getLastLocation(), mapController.getMapMode(), 1, "ACT_SEL3");
        }
        Aplicacion.instance.progressNotifier.unregister(AppEvent.REFRESH, refreshListener);
        if (mapController != null) mapController.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        aplicacion.progressNotifier.register(Waypoint.LOCATION_CHANGED, locationListener);
        aplicacion.serviceRegistry.resume();
        // Starts temporary logging only when logging is not already enabled in the configuration,
        // and remembers that it did so.
        if (!aplicacion.config.trackLogging) {
            serviceStarted = true;
            TrackLogger.getInstance().startRecording(false, 3);
        }
        Aplicacion.instance.progressNotifier.register(AppEvent.REFRESH, refreshListener);
        if (mapController != null) mapController.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapController != null) mapController.saveState(outState);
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
    public void onTrimMemory(int level) {
        // Refreshes the map view when the UI is hidden, then passes the level to the base class.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) mapController.refreshView();
        super.onTrimMemory(level);
    }

    @Override
    public void onWptTypeSelected(IconEntry icon) {
        // Called by the waypoint type dialog that the type button opens.
        toolPanel.applyIcon(icon);
    }

    /**
     * Runs on the worker. Folds every track into the first one by appending the others' segments
     * and markers, then applies the result on the UI thread. An empty list changes nothing and
     * leaves the zone as it was.
     */
    private void mergeTracks(ArrayList<Track> newtracks) {
        if (!newtracks.isEmpty()) {
            Track result = newtracks.get(0);
            for (int n = 1; n < newtracks.size(); n++) {
                List<PolylineShape> segments = new ArrayList<>(result.getSegments());
                segments.addAll(newtracks.get(n).getSegments());
                result.setSegments(segments);
                result.getMarkers().addAll(newtracks.get(n).getMarkers());
                result.setMarkers(result.getMarkers());
            }
            runOnUiThread(() -> onTrackLoaded(result));

        }
    }

    /**
     * The progress dialog stays open until returnResult dismisses it after the zone is written.
     */
    private void saveInBackground() {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerExecutor().submit(() -> saveZone());
    }

    /**
     * Falls back to the first stored map when the saved primary name matches none; returns null
     * when no maps exist.
     */
    public final MapSource findDefaultMap() {
        selection.load("ACT_SEL3");
        MapSource mapSource = aplicacion.dataStore.findMap(selection.primaryName);
        if (mapSource == null) {
            ArrayList<MapSource> maps = aplicacion.dataStore.getMaps();
            if (!maps.isEmpty()) mapSource = maps.get(0);
        }
        return mapSource;
    }

    /**
     * The saved usePrimary flag selects the primary or the secondary map name. A missing secondary
     * map falls back to findDefaultMap, which reloads the same selection and then tries the
     * primary name.
     */
    public final MapSource resolveCurrentMap() {
        selection.load("ACT_SEL3");
        MapSource mapSource;
        if (selection.usePrimary) {
            mapSource = aplicacion.dataStore.findMap(selection.primaryName);
            if (mapSource == null) {
                ArrayList<MapSource> maps = aplicacion.dataStore.getMaps();
                if (!maps.isEmpty()) mapSource = maps.get(0);
            }
        } else {
            mapSource = aplicacion.dataStore.findMap(selection.secondaryName);
            if (mapSource == null) mapSource = findDefaultMap();
        }
        return mapSource;
    }

    public final void onTrackSaved() {
        // Closes the track-save progress dialog before saveInBackground opens the one for the zone
        // save.
        dismissProgressDialog();
        saveInBackground();
    }

    /* Runs off the UI thread. */
    public final void saveTrack(Track sg) {
        // Writes point data only when the track has at least one point or marker, then clears its
        // simplified points.
        if (sg.getFirstPoint() != null || sg.getFirstMarker() != null) {
            sg.save();
            sg.setSimplifiedPoints(null);
        }
        // A trackId above -1 marks a stored track, which is updated with its preview; otherwise a
        // new row is inserted. The zone then records sg.trackId.
        if (sg.trackId > -1) TrackDbHelper.saveTrackWithPreview(sg, true, true);
        else TrackDbHelper.insertTrack(sg);
        zone.setTrackId(sg.trackId);
        runOnUiThread(() -> onTrackSaved());
    }

    /**
     * Request code 777 is handled in onActivityResult; the regex accepts the listed extensions in
     * any letter case.
     */
    public final void openFilePicker(DialogInterface dialogInterface, int i) {
        FileUtils.pickFiles(this, aplicacion.config.importDir, 777,
                "(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson|jpeg|jpg|png|webp|gif|bmp)$", false);
    }

    public final void centerMap(MapSource mapSource, int mapMode, Location loc, MapSource recordermap) {
        mapController.setMapSource(mapSource, mapMode, 1, false, false, loc, false);
        // The zone center replaces the start location only when no recorder map was active and the
        // center is known.
        if (recordermap == null && latitude != 0 && longitude != 0) {
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);
        }
        mapController.scrollToLatLon(loc.getLatitude(), loc.getLongitude());
    }

    /* Runs off the UI thread. */
    public final void loadFiles(String[] files, Uri[] uris, String[] fileTypes) {
        ArrayList<Track> newtracks = new ArrayList<>();
        if (files != null) {
            for (String path : files) {
                newtracks.addAll(TrackImporter.loadFromFilePath(path, null));
            }
        }
        if (uris != null) {
            int n = 0;
            for (Uri u : uris) {
                newtracks.addAll(TrackImporter.loadFromUri(u, fileTypes != null ? fileTypes[n] : null, true, null, false));
                n++;
            }
        }
        mergeTracks(newtracks);
        dismissProgressDialog();
    }

    public final void onZoneLoaded(SarZone kzone) {
        // Runs on the main thread because the query observes on the main scheduler.
        dismissProgressDialog();
        applyZone(kzone);
    }

    public final void onLoadError(Throwable error) {
        dismissProgressDialog();
        // The zone stays null, so a later exit finishes with RESULT_CANCELED.
        safeToast(R.string.error, 3);
    }

    public final void resetTrack() {
        // Sets modified so exit saves even when the path rebuild leaves the point count unchanged.
        modified = true;
        ToolPanel.getTool(toolPanel).rebuildPathAsync(null, -1);
    }

    public final void onLocation(Waypoint bq) {
        // Ignores the event payload and uses the controller's last location.
        Location loc = mapController.getLastLocation();
        toolPanel.onLocationChanged(loc);
    }

    public final void onMapLockChanged(boolean locked) {
        // Unlocking re-enables gestures, nudges the map by a zero scroll and redraws; locking only
        // disables gestures.
        if (!locked) {
            mapController.setGesturesEnabled(true);
            mapController.scrollBy(0, 0);
            mapController.invalidateMap();
        } else {
            mapController.setGesturesEnabled(false);
        }
    }

    public final void onTrackLoaded(Track newTrack) {
        zone.setZoneLimits(newTrack);
        // applyZone resets pointCount to the imported count, so without modified exit would see no
        // change and discard the import.
        applyZone(zone);
        modified = true;
    }

    public final void returnResult() {
        dismissProgressDialog();
        Intent intent = new Intent();
        // Returns the zone object itself under the "uuid" key with RESULT_OK.
        intent.putExtra("uuid", zone);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /* Runs off the UI thread; returnResult() hops back to the UI thread. */
    public final void saveZone() {
        SearchRepository.saveZone(zone, false);
        runOnUiThread(() -> returnResult());
    }

    /**
     * Warns that the zone will be overwritten; only the positive button opens the file picker.
     */
    public final void confirmOverwrite() {
        new AlertDialogBuilder.Builder(this)
                .setTitle(R.string.warning)
                .setIconType(3)
                .setMessage(R.string.warn_overwrite_zone)
                .setPositiveButton(R.string.ok, (DialogInterface dialog, int which) -> {
                    openFilePicker(dialog, which);
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    public final void loadZoneById(String id) {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        // The query runs on the IO scheduler and delivers onZoneLoaded or onLoadError on the main
        // thread.
        Disposable disp = SearchRepository.getSearchZoneDisposable(id, true)
                .subscribeOn(ThreadSchedulers.io())
                .observeOn(MainScheduler.mainThread())
                .subscribe(kzone -> onZoneLoaded(kzone), error -> onLoadError(error));
        disposables.add(disp);
    }


    /**
     * Bridges map gestures to the TrackOverlay drawing tool and owns the drawing toolbar's state.
     * toolIndex indexes the icon array and label array built in setupToolbar, 0 to 7, and starts
     * at 4.
     */
    public class ToolPanel implements MapToolListener {
        public final BottomSheetPanel.MapHost mapController;
        public TextView coordinates;
        public final TrackOverlay tool;
        /**
         * Starting color for the fill picker, read from preferences in setupToolbar.
         */
        public int fillColor;
        public int toolIndex = 4;
        public ImageButton typeButton;
        private void addPoint(View v) {
            // Turns a point obtained from the controller into a touch-down, adding a vertex there.
            int[] point = mapController.convertPoints(new int[2]);
            tool.onTouchDown(point);
            mapController.invalidateMap();
        }

        private static void ignoreClick(View v) {
        }

        public static void persistTrack(Track sg) {
            // Updates the stored track's info, with the second argument true.
            TrackDbHelper.updateTrackInfo(sg, true);
        }

        private void onResetClick(View v) {
            // Asks for confirmation; only "yes" runs confirmReset.
            new AlertDialogBuilder.Builder(ActivitySarZoneProperties.this)
                    .setIconType(3)
                    .setMessage(R.string.reset_track)
                    .setPositiveButton(R.string.yes, this::confirmReset)
                    .setNegativeButton(R.string.no, null)
                    .create()
                    .show();
        }

        private void onDeleteClick(View v) {
            // Undoes the last drawing step and redraws.
            tool.undo();
            mapController.invalidateMap();
        }

        /**
         * Builds a polygon or circle around the last location from the dialog fields. A bad radius
         * becomes 1 and is divided by distanceFactor into internal units. Bad sides become 0,
         * meaning a 360-sided circle. The rotation is taken modulo 360 and stays 0 when blank.
         * Example: radius 500 with factor 1, sides 6 and rotation 400 give radius 500, a hexagon
         * and azimuth 40.
         */
        private void onShapeConfirm(View view, DialogInterface dialog, int id) {
            double radio;
            double azimuth = 0;
            int sides;
            EditText et_radio = view.findViewById(R.id.radio);
            EditText et_sides = view.findViewById(R.id.sides_t);
            EditText et_azimuth = view.findViewById(R.id.rotation_t);
            try {
                try {
                    radio = Double.parseDouble(et_radio.getText().toString());
                } catch (NumberFormatException e) {
                    radio = 1;
                }
                radio = radio / Aplicacion.instance.config.distanceFactor;
                try {
                    sides = Integer.parseInt(et_sides.getText().toString());
                } catch (NumberFormatException e) {
                    sides = 0;
                }
                try {
                    azimuth = Double.parseDouble(et_azimuth.getText().toString()) % 360;
                } catch (NumberFormatException e) {
                }
            } catch (Exception e) {
                Aplicacion.instance.showMessage(R.string.err_radius, Toast.LENGTH_LONG, 3);
                return;
            }
            try {
                // One or two sides, or more than 360, cannot form the shape and are rejected.
                if (sides == 1 || sides == 2 || sides > 360) {
                    Aplicacion.instance.showMessage(R.string.not_allowed, Toast.LENGTH_LONG, 3);
                    return;
                }
                // The negated range test also rejects NaN; the converted radius must be above 0
                // and below 1,000,000.
                if (!(radio > 0 && radio < 1000000)) {
                    Aplicacion.instance.showMessage(R.string.err_radius, Toast.LENGTH_LONG, 3);
                    return;
                }

                boolean linkBubbles = ((SwitchCompat) view.findViewById(R.id.fill)).isChecked();
                Location lastLocation = mapController.getLastLocation();
                if (sides == 0)
                    tool.addCircle(radio, 360, 0, lastLocation.getLatitude(), lastLocation.getLongitude(), linkBubbles);
                else
                    tool.addCircle(radio, sides, azimuth, lastLocation.getLatitude(), lastLocation.getLongitude(), linkBubbles);
                // Rebuilds the path so the added shape is drawn.
                tool.rebuildPathAsync(null, 0);
            } catch (Exception e) {
                Aplicacion.instance.showMessage(R.string.err_radius, Toast.LENGTH_LONG, 3);
            }
        }

        private void onCreateShape(View v) {
            View view = getLayoutInflater().inflate(R.layout.radius, null);
            ((TextInputLayout) view.findViewById(R.id.radio_t)).setHint(ActivitySarZoneProperties.this.getString(R.string.radius_shape, Aplicacion.instance.config.distanceUnit));
            new CustomDialog.Builder(ActivitySarZoneProperties.this)
                    .setView(view)
                    .setTitle(R.string.create_shape)
                    .setPositiveButton(R.string.aceptar, (dialog, id) -> onShapeConfirm(view, dialog, id))
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();
        }

        private void onWaypointsClick(View v) {
            WptTypeDialog.show(getSupportFragmentManager(), "wpts", true);
        }

        private void onHelpClick(View v) {
            new CustomDialog.Builder(ActivitySarZoneProperties.this)
                    .setMessage(R.string.pinta_tool2)
                    .setCancelable(true)
                    .setTitle(R.string.qa_orux_help)
                    .setPositiveButton(R.string.ok, null)
                    .create().show();
        }

        /**
         * Adds the overlay to the map, restores the stroke width index (default 3), stroke color
         * and fill color from preferences, and wires every toolbar button. The stroke width is the
         * array entry times scaleFactor; for example, an entry of 4 with scaleFactor 2 gives 8.
         */
        public final void setupToolbar() {
            mapController.addItem(tool);
            tool.setDrawing(true);
            View toolbar = findViewById(R.id.tool_pinta);
            coordinates = toolbar.findViewById(R.id.coordinates);
            final MyImageButtonView currentColorV = toolbar.findViewById(R.id.iv_color);
            final AppCompatImageButton strokeB = toolbar.findViewById(R.id.iv_stroke);
            final AppCompatImageButton fillB = toolbar.findViewById(R.id.iv_fill);
            final AppCompatImageButton toolB = toolbar.findViewById(R.id.iv_tool);
            typeButton = toolbar.findViewById(R.id.ib_tipo);
            final View circleB = toolbar.findViewById(R.id.Bt_circle);
            final View helpB = toolbar.findViewById(R.id.ib_help);
            TextView bt_tool = toolbar.findViewById(R.id.tool);
            // Tapping the tool label acts like tapping the tool icon.
            bt_tool.setOnClickListener((View view) -> clickButton(toolB, view));

            final String[] valsh = getResources().getStringArray(R.array.entries_list_grueso_val);
            final int valstrok = PreferenceStore.get().getInt("def_3230", 3);
            final int valcol = PreferenceStore.get().getInt("def_4440", 0xFFFF0000);
            final int valfill = PreferenceStore.get().getInt("def_5550", 0x70DB6D6D);
            currentColorV.setStrokeW(Float.parseFloat(valsh[valstrok]) * Aplicacion.instance.config.scaleFactor);
            currentColorV.setColorW(valcol);
            fillColor = valfill;
            ImageViewCompat.setImageTintList(fillB, ColorStateList.valueOf(valfill));

            tool.setStrokeColor(valcol);
            tool.setFillColor(valfill);
            tool.setStrokeWidth(Float.parseFloat(valsh[valstrok]) * Aplicacion.instance.config.scaleFactor);
            tool.setModeListener(b2 -> dispatchToolChange(b2));
            final ImageButton ib_add = toolbar.findViewById(R.id.Bt_add);
            ib_add.setOnClickListener((View v1) -> addPoint(v1));
            final int[] resIds = new int[]{R.drawable.botones_cubic, R.drawable.botones_ellipse, R.drawable.botones_bar_wpt, R.drawable.botones_new_seg, R.drawable.botones_square, R.drawable.botones_new_segw, R.drawable.botones_squarew, R.drawable.botones_mover};
            final String[] tiposmodestr = new String[8];
            // The first seven labels come from the resource array, which needs at least seven
            // entries, and the eighth is added here, matching the eight icons.
            System.arraycopy(getResources().getStringArray(R.array.entries_list_tool), 0, tiposmodestr, 0, 7);
            tiposmodestr[7] = getString(R.string.edit_obj_properties);
            // The initial icon, mode and label all come from toolIndex, so they start in step.
            toolB.setImageResource(resIds[toolIndex]);
            final ColorStateList csl_tool = ColorStateList.valueOf(Aplicacion.instance.config.buttonTint);
            ImageViewCompat.setImageTintList(toolB, csl_tool);
            tool.setMode(toolIndex);
            bt_tool.setText(tiposmodestr[toolIndex]);
            final View.OnClickListener mSelTool = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showToolChooser(toolB, resIds, csl_tool, bt_tool, tiposmodestr, ib_add, v);
                }
            };
            toolB.setOnClickListener(mSelTool);
            strokeB.setOnClickListener((View v) -> showStrokePicker(currentColorV, valsh, valstrok, v));
            currentColorV.setOnClickListener((View v) -> showColorPicker(currentColorV, v));
            fillB.setOnClickListener((View v) -> showFillColorPicker(fillB, v));

            if (typeButton != null) typeButton.setOnClickListener((View v) -> onWaypointsClick(v));
            helpB.setOnClickListener((View v) -> onHelpClick(v));

            final ImageButton ib_ok = toolbar.findViewById(R.id.Bt_ok);
            // The OK button stays hidden, and its listener does nothing.
            ib_ok.setVisibility(View.GONE);
            ib_ok.setOnClickListener((View v) -> ignoreClick(v));
            final ImageButton ib_cancel = toolbar.findViewById(R.id.Bt_cancel);
            ib_cancel.setOnClickListener((View v) -> onResetClick(v));
            final ImageButton ib_del = toolbar.findViewById(R.id.Bt_del);
            ib_del.setOnClickListener((View v) -> onDeleteClick(v));
            circleB.setOnClickListener((View v) -> onCreateShape(v));
        }

        public final void confirmReset(DialogInterface dialog, int which) {
            // A stored track (id above -1) has its info updated on the worker before the overlay
            // is reset; the zone limits then take the overlay's track.
            Track sg = tool.getTrack();
            if (sg.trackId > -1)
                aplicacion.getWorkerExecutor().submit(() -> persistTrack(sg));
            tool.reset();
            zone.setZoneLimits(tool.getTrack());
            mapController.invalidateMap();
        }

        /**
         * Stores the chosen tool index and updates the icon, tint, mode and label together. The
         * add-point button is shown only for tools 3 to 6: choosing 5 shows it, while 7 or
         * anything below 3 hides it.
         */
        public final void onToolTypeChosen(AppCompatImageButton toolB, int[] resIds, ColorStateList csl_tool, TextView bt_tool,
                                      String[] tiposmodestr, ImageButton ib_add, DialogInterface dialog, int which) {
            toolIndex = which;
            toolB.setImageResource(resIds[which]);
            ImageViewCompat.setImageTintList(toolB, csl_tool);
            tool.setMode(which);
            bt_tool.setText(tiposmodestr[which]);
            ib_add.setVisibility(which >= 3 && which != 7 ? View.VISIBLE : View.GONE);
            mapController.invalidateMap();
        }


        public final void showToolChooser(AppCompatImageButton toolB, int[] resIds, ColorStateList csl_tool, TextView bt_tool,
                       String[] tiposmodestr,final ImageButton ib_add,View v){
            // Opens the tool picker with the current toolIndex preselected.
            ToolPickerDialog.show(ActivitySarZoneProperties.this, (dialog, which) -> onToolTypeChosen(toolB, resIds, csl_tool, bt_tool,
                    tiposmodestr, ib_add, dialog, which), toolIndex, true);
        }

        public static void clickButton(AppCompatImageButton toolB, View v) {
            toolB.callOnClick();
        }

        public static int getToolIndex(ToolPanel toolPanel) {
            return toolPanel.toolIndex;
        }

        public static TrackOverlay getTool(ToolPanel toolPanel) {
            return toolPanel.tool;
        }

        public final void onStrokeChosen(MyImageButtonView currentColorV, String[] valsh, DialogInterface dialog, int which) {
            // The chosen index is saved to the same preference setupToolbar reads.
            currentColorV.setStrokeW(Float.parseFloat(valsh[which]) * Aplicacion.instance.config.scaleFactor);
            tool.setStrokeWidth(Float.parseFloat(valsh[which]) * Aplicacion.instance.config.scaleFactor);
            PreferenceStore.get().edit().putInt("def_3230", which).apply();
        }

        public final void showStrokePicker(MyImageButtonView currentColorV, String[] valsh, int valstrok, View v) {
            // Preselects the stroke index read when the toolbar was built.
            new ChoiceDialog2().show(ActivitySarZoneProperties.this, (dialog, which) -> onStrokeChosen(currentColorV, valsh, dialog, which), Aplicacion.instance.getString(R.string.path_w2), R.array.entries_list_grueso, valstrok);
        }

        public final void showColorPicker(MyImageButtonView currentColorV, View v) {
            // Opens the color picker seeded with the current stroke color; ColorListener applies
            // the result.
            new com.att.preference.colorpicker.a().k(ActivitySarZoneProperties.this, currentColorV.getColorW(), new ColorListener(this, currentColorV), false);
        }

        public final void showFillColorPicker(AppCompatImageButton fillB, View v) {
            // Opens the color picker seeded with fillColor; FillColorListener applies the result.
            new com.att.preference.colorpicker.a().k(ActivitySarZoneProperties.this, fillColor, new FillColorListener(this, fillB), false);
        }

        /**
         * Its a(int) applies the chosen color to the overlay fill and to the fill button tint, and
         * stores it under the preference setupToolbar reads; b() does nothing.
         */
        private class FillColorListener implements com.att.preference.colorpicker.a.a_2 {
            private final AppCompatImageButton button;

            public FillColorListener(ToolPanel toolPanel, AppCompatImageButton button) {
                this.button = button;
            }

            @Override
            public void a(int newcolor) {
                ToolPanel.getTool(ToolPanel.this).setFillColor(newcolor);
                ImageViewCompat.setImageTintList(button, ColorStateList.valueOf(newcolor));
                PreferenceStore.get().edit().putInt("def_5550", newcolor).apply();
            }

            @Override
            public void b() {
            }
        }

        /**
         * Its a(int) applies the chosen color to the overlay stroke and the color swatch, and
         * stores it under the preference setupToolbar reads; b() does nothing.
         */
        private class ColorListener implements com.att.preference.colorpicker.a.a_2 {
            private final MyImageButtonView view;

            public ColorListener(ToolPanel toolPanel, MyImageButtonView view) {
                this.view = view;
            }

            @Override
            public void a(int newcolor) {
                ToolPanel.getTool(ToolPanel.this).setStrokeColor(newcolor);
                view.setColorW(newcolor);
                PreferenceStore.get().edit().putInt("def_4440", newcolor).apply();
            }

            @Override
            public void b() {
            }
        }


        /**
         * The overlay must exist before setupToolbar, which registers it with the controller and
         * configures it.
         */
        public ToolPanel(BottomSheetPanel.MapHost mapController) {
            this.mapController = mapController;
            this.tool = new TrackOverlay();
            setupToolbar();
        }

        public void applyIcon(IconEntry icon) {
            // Passes the icon id to the overlay and shows the icon's bitmap on the type button.
            tool.setElevation(icon.iconId);
            typeButton.setImageDrawable(new BitmapDrawable(getResources(), icon.getBitmap()));
        }

        public void resetMode() {
            // Re-applies the mode only for tools 3 and 5, the tools that take pan gestures.
            if (toolIndex == 3 || toolIndex == 5)
                tool.setMode(toolIndex);
        }

        @Override
        public boolean onDrag(boolean finalPan, float totalDeltaX, float totalDeltaY, float localDeltaX, float localDeltaY) {
            // Only intermediate drags during a measurement move the point; the final drag, or a
            // drag when not measuring, returns false.
            if (!finalPan && tool.isMeasuring()) {
                int[] point = mapController.projectPoints((int) totalDeltaX, (int) totalDeltaY, null);
                tool.onTouchMove(point);
                return true;
            }
            return false;
        }


        @Override
        public void onDragEnd() {
            // Lifting the finger closes the segment being drawn.
            tool.finishSegment();
        }

        @Override
        public void onPress(float x, float y) {
            // Projects the screen point into map pixels and starts a stroke there.
            int[] point = mapController.projectPoints((int) x, (int) y, null);
            tool.onTouchStart(point);
        }

        @Override
        public boolean acceptsTouch() {
            return true;
        }

        @Override
        public void onLocationChanged(Location loc) {
            // Shows element 2 of the formatted location in the coordinates label, using the
            // configured coordinate format.
            coordinates.setText(CoordinateFormatter.formatLocation(loc, Aplicacion.instance.config.coordinateFormat, MapSource.getCoordinateSystem(), null)[2]);
        }

        @Override
        public void onItemSelected(MapOverlayItem x) {
            tool.selectWaypoint(x);
        }

        @Override
        public boolean allowsPan() {
            // Map panning is blocked while a measurement is in progress, so drags go to the
            // drawing.
            return !tool.isMeasuring();
        }

        @Override
        public void onScroll(float x, float y, float mx, float my) {}

        @Override
        public void onLongPress() {
        }

        @Override
        public boolean acceptsItems() {
            return true;
        }

        @Override
        public boolean acceptsGestures() {
            return true;
        }

        @Override
        public void onTap(MapOverlayItem mov, double lat, double lon, float elev, int[] point, boolean loose) {
            // Uses only the projected point; the latitude, longitude and elevation are ignored.
            tool.onTouchDown(point);
        }

    }
}
