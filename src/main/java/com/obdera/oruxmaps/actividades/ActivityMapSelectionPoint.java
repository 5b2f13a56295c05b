/*
 * Lets the user pick a position on a map for a named point and returns it to the caller as "lat"
 * and "lon" extras. onCreate sizes the window as a floating panel, builds a MapController over two
 * map views, and opens the map remembered under the key "ACT_SEL". It also shows any track handed
 * over through the application's "track_to_show" extra. Tapping select or GPS creates or moves one
 * waypoint in that track, and the exit handler reports it. onResume and onPause pair up GPS
 * recording, the GPS-data listener and saving of the map state, so the next opening starts on the
 * same map and view.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MapViewport;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Date;

import unnamed.AppEvent;
import unnamed.AppEventListener;
import unnamed.CoordinateFormatter;
import unnamed.LocationService;
import unnamed.MapNameResolver;
import unnamed.MapOverlayItem;
import unnamed.MapSource;
import unnamed.Track;
import unnamed.TrackLogger;
import unnamed.TrackOverlay;
import unnamed.Waypoint;

public class ActivityMapSelectionPoint extends MiSherlockFragmentActivity implements MapController.PanListener{

    /**
     * Draws the track and the chosen waypoint over the map; its path is rebuilt after each track
     * or point change.
     */
    public final TrackOverlay trackOverlay = new TrackOverlay();
    /**
     * The point being placed. It is null until one is chosen or preselected, and exit reports a
     * result only when it is set.
     */
    public MapOverlayItem selectedPoi;
    public Track track;
    public View mapView, oldMapView;
    public TextView coordText;
    /**
     * Waypoint type given to a newly created point; it is replaced by the "type" extra, which
     * defaults to 1.
     */
    public int selectionType = 1;
    public String pointName = "";
    /**
     * Set only when onResume started GPS recording itself, so onPause stops only what this
     * activity started.
     */
    public boolean gpsRequested;
    public MapController mapController;
    /**
     * Map choice read from and written to saved state under "ACT_SEL"; resolveMap and findMap both
     * reload it, overwriting its fields.
     */
    public final MapNameResolver selectionState = new MapNameResolver();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must come before the content view is set, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState, Aplicacion.instance.config.windowStyle);

        setContentView(R.layout.dialog_sel_point_map);
        setTitle(null);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // transparent


        mapView = findViewById(R.id.mapaview);
        oldMapView = findViewById(R.id.mapaview_old);
        coordText = (TextView) findViewById(R.id.tv_coord);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        View v = findViewById(R.id.main);
        // The panel takes 80% of the screen width and 70% of its height; on 1080x2400 pixels that
        // is 864x1680.
        int width = (int)(getResources().getDisplayMetrics().widthPixels*0.80f);
        int height = (int)(getResources().getDisplayMetrics().heightPixels*0.70f);
        LinearLayout.LayoutParams params =(LinearLayout.LayoutParams) v.getLayoutParams();
        params.height = height;
        params.width = width;
        v.setLayoutParams(params);
        mapController = new MapController((MapViewport)this.mapView,(MapViewport) this.oldMapView,findViewById(R.id.mapViewHolder));
        mapController.addOverlay(trackOverlay);
        mapController.setLocationListener((Location l) -> showCoordinates(l));

        trackOverlay.setDrawing(true);
        // Runs before the track is set, so a map is in place when setTrack rebuilds the overlay
        // path against it.
        updateMapPosition();

        selectionType = getIntent().getIntExtra("type", 1);
        pointName = getIntent().getStringExtra("name");
        tvTitle.setText(getString(R.string.select_point_position,pointName));


        // The track is taken out of the application's extras. "poi_selected" picks one of its
        // markers only when the index is in range, so -1 or an out-of-range index leaves no point
        // preselected, and the first selection then adds a new waypoint.
        Track trackToShow = (Track) aplicacion.removeExtra("track_to_show");
        if (trackToShow!=null){
            int poiIndex = getIntent().getIntExtra("poi_selected", -1);
            if (poiIndex>=0 && poiIndex < trackToShow.getMarkers().size())
                selectedPoi = trackToShow.getMarkers().get(poiIndex);
            setTrack(trackToShow);
        } else {
            setTrack(new Track());
        }
    }

    private void setTrack(Track track) {
        this.track = track;
        trackOverlay.setTrack(track);
        trackOverlay.rebuildPathAsync(mapController.getMap(), mapController.getMapMode());
    }
    /**
     * Kept in a final field so that removeListener in onPause gets the same instance that onResume
     * added.
     */
    public final AppEventListener eventListener = (AppEvent event) -> onDataEvent(event);

    private MapSource getSelectionMap(){
        return resolveMap("ACT_SEL");
    }
    private MapSource findMap(String savedState){
        MapSource map;
        MapNameResolver mapNameResolver = selectionState;
        // Reloads the shared selectionState with the same key, so its fields are reread before
        // mapName is used.
        mapNameResolver.load(savedState);
        map = aplicacion.dataStore.findMap(mapNameResolver.mapName);
        if (map == null) {
            ArrayList<MapSource> mapas = aplicacion.dataStore.getMaps();
            if (!mapas.isEmpty())
                map = mapas.get(0);
        }
        return map;
    }
    // Looks up the saved map, falling back to the first available one
    private MapSource resolveMap(String nameMapa){
        MapSource mapa = null;
        selectionState.load(nameMapa);
        // When the saved state says to use mapName, that map is taken, or the first available map
        // if it is gone. Otherwise lastMapName is tried first, and findMap falls back to mapName
        // and then to the first map. The result is null only when no maps exist.
        if (selectionState.useMapName) {
            mapa = aplicacion.dataStore.findMap(selectionState.mapName);
            if (mapa == null) {
                ArrayList<MapSource> mapas = aplicacion.dataStore.getMaps();
                if (!mapas.isEmpty())
                    mapa = mapas.get(0);
            }
            return mapa;
        }

        mapa = aplicacion.dataStore.findMap(selectionState.lastMapName);

        if (mapa==null)
            mapa = findMap(nameMapa);
        return mapa;
    }
    private void onDataEvent(AppEvent evt) {
        if (mapController!=null) mapController.refresh();
    }

    private void updateMapPosition(){
        MapSource mapa=getSelectionMap();
        if (mapa!=null) {
            MapSource oldMapa = mapController.getMap();
            Location oldPos=new Location("");
            int zoom = mapa.getDefaultPosition(oldPos);
            // The map's default position and zoom are used on first load; once the controller
            // already shows a map, its current center and mode are kept instead.
            if (oldMapa!=null) {
                oldPos = mapController.getCenter();
                zoom = mapController.getMapMode();
            }
            mapController.setMap(mapa, zoom, 1f, false, false, oldPos, false);
            mapController.refresh();
            Location finalOldPos = oldPos;
            // Centering is posted rather than done inline, so it runs after setMap and refresh
            // have returned.
            aplicacion.post(()-> moveMapTo(finalOldPos));
        } else {
            // With no map at all, both map views are hidden and no map is set.
            mapView.setVisibility(View.INVISIBLE);
            oldMapView.setVisibility(View.INVISIBLE);
        }
    }

    private void openMapSelector() {
        // Request code 3 ties the selector's answer to onActivityResult.
        if (mapController.canChangeMap())
            startActivityForResult(new Intent(this, ActivityMapSelector3.class),
                    3);
    }

    // listeners
    public void close(View v){
        setResult(RESULT_CANCELED);
        finish();
    }

    public void exit(View v){
        if (selectedPoi!=null) {
            Intent lastPosition = new Intent();
            lastPosition.putExtra("lat", selectedPoi.latitude);
            lastPosition.putExtra("lon", selectedPoi.longitude);
            setResult(RESULT_OK, lastPosition);
            finish();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
    @Override
    public boolean onPanStart(float sx, float sy) {
        return false;
    }

    @Override
    public void onPanMove(float ex, float ey) {

    }

    @Override
    public boolean onPanEnd(float ex, float ey) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Maps switch only on result code 99 with a "mapaName" that names a known map. The new map
        // opens at the middle zoom index, keeping the current center; for example, 18 levels give
        // index 9.
        if (requestCode==3 && data!=null) {
            if (resultCode==99) {
                String nombreMapa = data.getStringExtra("mapaName");
                if (nombreMapa != null) {
                    final Location loc = mapController.getCenter();
                    MapSource newMapa = aplicacion.dataStore.findMap(nombreMapa);
                    if (newMapa != null) {
                        mapController.setMap(newMapa, newMapa.zoomLevels.length / 2, 1.0f, false, false, loc, false);
                    }
                }
            }
        }
    }
    public void openNewMap(View v){
        openMapSelector();
    }

    public final void setPointLocation(Location loc){
        if (selectedPoi==null){
            // Created once with the requested type and name and added to the track; later calls
            // only move it.
            selectedPoi = new Waypoint(null, 0, 0, 0d, 0d, 0f, new Date(0), selectionType, pointName, "");
            track.addMarker((((Waypoint)selectedPoi)), true, true);
        }
        selectedPoi.latitude = loc.getLatitude();
        selectedPoi.longitude = loc.getLongitude();
        mapController.moveTo(selectedPoi.latitude,selectedPoi.longitude, mapController.isAnimated(), mapController.isAnimated());
        // The overlay path is rebuilt so that the moved waypoint is redrawn.
        trackOverlay.rebuildPathAsync(mapController.getMap(), mapController.getMapMode());
    }
    public void select(View v){
        // Places the point at the map's current center.
        setPointLocation(mapController.getCenter());
    }
    public void selectGPS(View v){
        Location gpsLoc = LocationService.getInstance().getLastLocation(false);
        // A fix counts only if it is at most 10000 ms old; one taken 12 s ago is refused, and a
        // wait message is shown instead.
        if (gpsLoc!=null && System.currentTimeMillis()-gpsLoc.getTime() <= 10000){
            setPointLocation(gpsLoc);
        } else {
            aplicacion.showMessage(R.string.wait_gps, 0, 3);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        aplicacion.activityMonitor.activityPaused();
        if (gpsRequested) {
        	TrackLogger.getInstance().stopLogging(0, null, false);
        	gpsRequested = false;
        }
        // The current map, center and mode are saved under "ACT_SEL", the key resolveMap reads on
        // the next opening.
        if (mapController!=null && mapController.getMap()!=null)
            selectionState.save(mapController.getMap(),null, mapController.getCenter(), mapController.getMapMode(),1f,"ACT_SEL");
        Aplicacion.instance.progressNotifier.removeListener(AppEvent.EVENT_ON_GPS_DATA, eventListener);
        if (mapController!=null) mapController.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        aplicacion.activityMonitor.activityResumed();
        // GPS recording is started here only when GPS is off in the configuration.
        if (!aplicacion.config.gpsOn) {
            gpsRequested = true;
            TrackLogger.getInstance().startRecording(false, 3);
        }
        Aplicacion.instance.progressNotifier.addListener(AppEvent.EVENT_ON_GPS_DATA, eventListener);
        if (mapController!=null) mapController.resume();
    }
    public final void moveMapTo(Location loc) {
        mapController.centerAt(loc.getLatitude(), loc.getLongitude());
    }

    @Override
    public void onTrimMemory(int level) {
        // Map memory is trimmed only when the UI is hidden; every level still goes on to the
        // superclass.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            mapController.trimMemory();
        }
        super.onTrimMemory(level);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final MapController mapController = this.mapController;
        if (mapController != null) {
            mapController.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapController != null) {
            mapController.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapController != null) {
            mapController.onStop();
        }
    }

    @Override
    public void onDestroy() {
        // The controller is released before the superclass tears down the activity.
        if (mapController != null) {
            mapController.release();
        }
        super.onDestroy();
    }

    public final void showCoordinates(Location loc){
        // Updates the coordinate label for each location the controller reports, showing element 2
        // of the array formatted with the configured coordinate format and the current datum.
        coordText.setText(CoordinateFormatter.formatLocation(loc,aplicacion.config.coordinateFormat, MapSource.getCurrentDatum(),null)[2]);
    }


}
