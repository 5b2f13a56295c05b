/*
 * Abstract base for map screens that wires two map viewports, one current and one old, into a
 * MapController, keeps the controller in step with the activity lifecycle, and chooses the map
 * source and position to show. onCreate inflates the subclass layout, can size both viewports,
 * builds the controller, lets the subclass set it up through initMapController, and then calls
 * refreshMapPosition. A size change of either viewport is posted to the UI thread, stored in
 * mapWidth/mapHeight and passed to the subclass's refreshMap, unless the activity is paused. Map
 * refresh events are received only between onResume and onPause, and each one invalidates the map.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MapViewport;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;

import unnamed.AppEvent;
import unnamed.AppEventListener;
import unnamed.BuildFlags;
import androidx.core.graphics.Insets;
import unnamed.MapNameResolver;
import unnamed.MapSource;
import androidx.core.view.WindowInsetsCompat;

public abstract class ActivityAbstractMap extends MiSherlockFragmentActivity implements MapController.PanListener
{
    public View mapView;
    public View oldMapView;
    public MapController mapController;

    /**
     * Size of whichever viewport last reported a resize, written only by captureViewSize.
     */
    public int mapHeight;
    public int mapWidth;

    public boolean active = true;

    /**
     * Shared by findMapByName and resolveMap; each call overwrites its state through setName, so
     * results must be read right after that call.
     */
    public final MapNameResolver mapNameResolver = new MapNameResolver();

    /**
     * Held in a final field so the very same object is passed to subscribe in onResume and
     * unsubscribe in onPause; two separate method references are not guaranteed to be the same
     * object.
     */
    public final AppEventListener appEventListener = this::onAppEvent;

    private void onAppEvent(AppEvent event)
    {
        if (mapController != null)
        {
            mapController.invalidateMap();
        }
    }

    /**
     * runOnUiThread runs the handler at once when already on the UI thread and queues it
     * otherwise.
     */
    public final void postMapViewResized()
    {
        runOnUiThread(this::onMapViewResized);
    }

    public final void onMapViewResized()
    {
        // A resize that arrives while paused is dropped, so mapWidth/mapHeight keep their earlier
        // values and refreshMap is not called.
        if (paused)
        {
            return;
        }

        captureViewSize(mapView);
        refreshMap();
    }

    public final void onOldMapViewResized()
    {
        if (paused)
        {
            return;
        }

        captureViewSize(oldMapView);
        refreshMap();
    }

    public final void postOldMapViewResized()
    {
        runOnUiThread(this::onOldMapViewResized);
    }

    public void refreshMapPosition()
    {
        MapSource currentMap = currentMap();
        if (currentMap != null)
        {
            MapSource recorder = mapController.getRecorder();

            // Prefer last known point
            Location lastLocation = new Location("");
            // With no recorder the position is an empty Location, whose latitude and longitude are
            // both 0, and the zoom index is whatever currentMap gives for that point.
            int mapMode = currentMap.getIndexFor(lastLocation);

            if (recorder != null)
            {
                // With a recorder, both the location and the map mode come from the controller
                // instead.
                lastLocation = mapController.getLastLocation();
                mapMode = mapController.getMapMode();
            }

            // Outside the permitted region: fall back to the default position
            if (BuildFlags.restricted && !isInsideMapBounds(lastLocation.getLatitude(), lastLocation.getLongitude()))
            {
                // A fixed default latitude and longitude replaces any position outside
                // regionBounds.
                lastLocation.setLatitude(42.28492);
                lastLocation.setLongitude(-8.14722);
            }

            // Scale stays at 1.0 and the position is the one chosen above.
            mapController.setMapSource(currentMap, mapMode, 1.0f, false, false, lastLocation, false);
        }
        else
        {
            // If no map was configured, hide
            mapView.setVisibility(View.INVISIBLE);
            // Both viewports are hidden together, so neither shows a stale map.
            oldMapView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * regionBounds is read as [minLat, maxLat, minLon, maxLon] with strict comparisons, so a point
     * on an edge counts as outside. With bounds {40, 44, -10, -6}, (42.0, -8.0) is inside and
     * (44.0, -8.0) is outside. Builds that are not restricted always get true.
     */
    public final boolean isInsideMapBounds(double latitude, double longitude)
    {
        boolean bounds = true;
        if (BuildFlags.restricted)
        {
            double[] r = BuildFlags.regionBounds;
            bounds = latitude < r[1]
                    && latitude > r[0]
                    && longitude < r[3]
                    && longitude > r[2];
        }
        return bounds;
    }

    /**
     * The pan callbacks do nothing by default; subclasses override them.
     */
    @Override
    public boolean onPanStart(float x, float y)
    {
        return false;
    }

    @Override
    public void onPanMove(float x, float y)
    {

    }

    @Override
    public boolean onPanEnd(float x, float y)
    {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Find map request
        if (requestCode == 3 && data != null)
        {
            if (resultCode == 99)
            {
                String mapName = data.getStringExtra("mapaName");
                if (mapName != null)
                {
                    // Detect current location
                    Location location = mapController.getLastLocation();

                    MapSource mapSource = aplicacion.dataStore.getMapByName(mapName);
                    if (mapSource != null)
                    {
                        // The new map opens at its middle level, for example index 3 of 7 levels,
                        // centred on the controller's last location.
                        mapController.setMapSource(mapSource, mapSource.levels.length / 2, 1.0f, false, false, location, false);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, aplicacion.config.pivotX);

        // If this returns early, no view or controller is created and mapController stays null,
        // which is why the later lifecycle hooks check it.
        if (finishIfAppNotStarted())
        {
            return;
        }

        setContentView(getLayoutId());

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setTitleTextColor(aplicacion.config.fillColor);

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        mapView = findViewById(R.id.mapaview);
        oldMapView = findViewById(R.id.mapaview_old);

        ((MapViewport)mapView).setOnChangeSizeListener(this::postMapViewResized);
        ((MapViewport)oldMapView).setOnChangeSizeListener(this::postOldMapViewResized);

        // The extra defaults to true. Both viewports then get the full screen width and half its
        // height, for example 1080x1170 on a 1080x2340 screen.
        boolean cuadrado = getIntent().getBooleanExtra("cuadrado", true);
        if (cuadrado)
        {
            // These locals do not change the mapWidth/mapHeight fields.
            int mapWidth = getResources().getDisplayMetrics().widthPixels;
            int mapHeight = getResources().getDisplayMetrics().heightPixels / 2;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mapView.getLayoutParams();
            params.height = mapHeight;
            params.width = mapWidth;
            mapView.setLayoutParams(params);
            params = (FrameLayout.LayoutParams)oldMapView.getLayoutParams();
            params.height = mapHeight;
            params.width = mapWidth;
            oldMapView.setLayoutParams(params);
        }

        // Built only after both viewports are sized. initMapController must run before
        // refreshMapPosition, because that method reads the controller.
        mapController = new MapController((MapViewport) mapView,
                (MapViewport) oldMapView,
                findViewById(R.id.mapViewHolder));

        initMapController();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        refreshMapPosition();
    }

    public abstract void initMapController();

    @Override
    public void onDestroy()
    {
        if (mapController != null)
        {
            mapController.release();
        }
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pairs with the subscribe in onResume, so events stop while the screen is paused.
        Aplicacion.instance.progressNotifier.unsubscribe(AppEvent.MAP_REFRESH, appEventListener);
        if (mapController != null)
        {
            mapController.pause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Aplicacion.instance.progressNotifier.subscribe(AppEvent.MAP_REFRESH, appEventListener);
        if (mapController != null)
        {
            mapController.resume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (mapController != null)
        {
            mapController.saveState(outState);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (mapController != null)
        {
            mapController.onStart();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (mapController != null)
        {
            mapController.onStop();
        }
    }

    @Override
    public void onTrimMemory(int level)
    {
        // Like the other hooks, this one checks mapController for null.
        if (level == TRIM_MEMORY_UI_HIDDEN && mapController != null)
        {
            mapController.refreshView();
        }
        super.onTrimMemory(level);
    }

    public void openMapSelector()
    {
        // The selector opens only when the controller already has a map. Its result comes back
        // through onActivityResult with code 3.
        if (mapController.hasMap())
        {
            startActivityForResult(new Intent(this, ActivityMapSelector3.class), 3);
        }
    }

    @Override
    public boolean mustApplyInsets()
    {
        return true;
    }

    @Override
    public WindowInsetsCompat setInsets(WindowInsetsCompat insets)
    {
        // Pad the app bar by the larger of both inset sets
        Insets statusInset = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets cutoutInset = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        // Each side takes the larger inset. For example, a status-bar top of 24 and a cutout top
        // of 80 give 80. Bottom padding stays 0.
        int top = Math.max(statusInset.top, cutoutInset.top);
        int right = Math.max(statusInset.right, cutoutInset.right);
        int left = Math.max(statusInset.left, cutoutInset.left);
        View root = this.findViewById(R.id.appbarlayout);
        if (root != null)
        {
            root.setPadding(left, top, right, 0);
        }
        // Returning CONSUMED keeps these insets from reaching child views.
        return WindowInsetsCompat.CONSUMED;
    }

    public final void captureViewSize(View v)
    {
        mapWidth = v.getWidth();
        mapHeight = v.getHeight();
    }

    /**
     * Falls back to the first stored map when the name gives none, and to the default world map
     * when no maps are stored.
     */
    public MapSource findMapByName(String name)
    {
        mapNameResolver.setName(name);
        MapSource newMap = aplicacion.dataStore.findMap(mapNameResolver.primaryName);
        if (newMap == null)
        {
            ArrayList<MapSource> maps = aplicacion.dataStore.getMapSources();
            if (!maps.isEmpty())
            {
                newMap = maps.get(0);
            }
            else
            {
                newMap = aplicacion.dataStore.getDefaultMap();
            }
        }
        return newMap;
    }

    /**
     * When the resolver finds a primary name, that name goes through the same chain as
     * findMapByName: the named map, then the first stored map, then the default map. Otherwise
     * fallbackName is tried first, and findMapByName on the original name comes last; that call
     * resets the resolver.
     */
    public MapSource resolveMap(String savedMapName)
    {
        MapSource currentMap = null;
        mapNameResolver.setName(savedMapName);
        if (mapNameResolver.primaryFound)
        {
            currentMap = aplicacion.dataStore.findMap(mapNameResolver.primaryName);
            if (currentMap == null)
            {
                ArrayList<MapSource> maps = aplicacion.dataStore.getMapSources();
                if (!maps.isEmpty())
                {
                    currentMap = maps.get(0);
                }
                else
                {
                    currentMap = aplicacion.dataStore.getDefaultMap();
                }
            }
        }
        else
        {
            currentMap = aplicacion.dataStore.findMap(mapNameResolver.fallbackName);
            if (currentMap == null)
            {
                currentMap = findMapByName(savedMapName);
            }
        }
        return currentMap;
    }

    public abstract int getLayoutId();

    public abstract MapSource currentMap();

    public abstract void refreshMap();
}
