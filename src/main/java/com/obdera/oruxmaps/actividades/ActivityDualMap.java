/*
 * Shows two tracks side by side on two map views, centering both maps on the first point of the
 * first track that exists. For each view, addTileLayer appends a TaskManager to tileLayers.
 * addMapLayer then uses that last entry as the renderer, either for a local Mapsforge-kind map
 * covering the point or for a default BaseLoader kept in trackLayers. drawTrack adds polylines and
 * markers to the view, and toggleSync creates or stops a pair of SyncLayer objects linking the two
 * views' tile sources in both directions. The lifecycle methods pause, resume and tear down the
 * loaders and tile layers held in the two lists.
 */
package com.obdera.oruxmaps.actividades;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.BaseLoader;
import unnamed.Camera;
import unnamed.ColorName;
import unnamed.GeoPoint;
import unnamed.GraphicsFactory;
import unnamed.LatLon;
import unnamed.Layer;
import unnamed.LayerFactory;
import unnamed.MapDefinition;
import unnamed.MapLayer;
import unnamed.MapOverlayItem;
import unnamed.MapSource;
import unnamed.MarkerIcon;
import unnamed.MarkerLayer;
import unnamed.OverlayItem;
import unnamed.PolylineLayer;
import unnamed.PolylineShape;
import unnamed.RenderBridge;
import unnamed.ResourceHolder;
import unnamed.StreamSource;
import unnamed.SyncLayer;
import unnamed.TaskManager;
import unnamed.ThemeSource;
import unnamed.TrackPoint;
import unnamed.Track;
import unnamed.ActivityUtils;

public class ActivityDualMap extends MiSherlockFragmentActivity {

    public ResourceHolder mapView1;
    public ResourceHolder mapView2;
    public SyncLayer syncLayer1;
    public SyncLayer syncLayer2;
    /**
     * True while syncLayer1 and syncLayer2 exist; it is flipped only by toggleSync and read by
     * onPrepareOptionsMenu to pick the menu title.
     */
    public boolean synced;

    /**
     * Holds the BaseLoader layers created by the default-map fallback in addMapLayer; onPause,
     * onResume and onDestroy cast every entry to BaseLoader.
     */
    public final List trackLayers = new ArrayList();
    /**
     * One TaskManager per map view, appended by addTileLayer; onCreate passes the last entry to
     * addMapLayer, and onDestroy purges and destroys each one.
     */
    public final List tileLayers = new ArrayList();

    /**
     * Scans the stored maps in order and uses the first Mapsforge-kind one whose first tile source
     * contains the point, opening it either as a content URI or as a file path. If opening or
     * layer creation throws, the exception is caught and the scan moves on; if no map succeeds,
     * the default map is loaded and the view's zoom range is set from it.
     */
    public final void addMapLayer(ResourceHolder mapView, TaskManager renderer, double centerLat, double centerLon) {
        List<MapSource> maps = aplicacion.dataStore.getMaps();
        for (MapSource map : maps) {
            if (map.getKind() == MapSource.LayerKind.MAPSFORGE && map.tileSources[0].contains(centerLat, centerLon, 0, 0)) {
                try {
                    String mapPath = map.getPath();
                    FileInputStream stream;
                    if (mapPath.startsWith("content:")) {
                        stream = (FileInputStream) Aplicacion.instance.getContentResolver().openInputStream(Uri.parse(mapPath));
                    } else {
                        stream = new FileInputStream(mapPath);
                    }
                    if (stream != null) {
                        MapLayer layer;
                        try {
                            // If the layer cannot be built, the stream is closed before
                            // rethrowing, so only a successfully created layer keeps its stream
                            // open.
                            layer = LayerFactory.createLayer(renderer, mapView.getModel().tileSource, new StreamSource(stream), ThemeSource.DEFAULT, false, true, false, null);
                        } catch (Exception e) {
                            stream.close();
                            throw e;
                        }
                        mapView.getLayerManager().getLayers().add(layer);
                        // Returning here skips the default-map fallback below, so only the first
                        // matching map is added.
                        return;
                    }
                } catch (Exception e) {
                }
            }

        }
        // no local map covers the point: use the default map
        MapDefinition MAP = MapDefinition.DEFAULT;
        MAP.setName("om");
        // The loader goes into trackLayers so the lifecycle methods can pause, resume and stop its
        // workers.
        trackLayers.add(new BaseLoader(renderer, mapView.getModel().tileSource, MAP, GraphicsFactory.INSTANCE));
        mapView.getLayerManager().getLayers().add((Layer) trackLayers.get(trackLayers.size() - 1));
        mapView.setZoomLevelMin(MAP.getMinZoom());
        mapView.setZoomLevelMax(MAP.getMaxZoom());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dual_map);
        setActionBar(getString(R.string.trk_comp));

        mapView1 = (ResourceHolder) findViewById(R.id.mapView);
        mapView2 = (ResourceHolder) findViewById(R.id.mapView2);
        // The "dual" extra starts the activity with both maps synced, as if the menu item had been
        // chosen once.
        if (getIntent().getBooleanExtra("dual", false))
            toggleSync();

        // Tracks are handed over through the application object and removed as they are read; trk2
        // supplies the center only when trk1 is absent.
        Track trk1 = (Track) aplicacion.removeExtra("trck1");
        Track trk2 = (Track) aplicacion.removeExtra("trck2");
        // The center stays at 0,0 when the chosen track has no first point.
        double lat = 0, lon = 0;
        if (trk1 != null) {
            GeoPoint gp = trk1.getFirstPoint();
            if (gp != null) {
                lat = gp.latitude;
                lon = gp.longitude;
            }
        } else {
            GeoPoint gp = trk2.getFirstPoint();
            if (gp != null) {
                lat = gp.latitude;
                lon = gp.longitude;
            }
        }


        // Each addMapLayer depends on the TaskManager just appended by the addTileLayer before it
        // for the same view, so each pair must stay in this order.
        addTileLayer(mapView1, "mv1", 0.5f);
        addMapLayer(mapView1, (TaskManager) tileLayers.get(tileLayers.size() - 1), lat, lon);

        addTileLayer(mapView2, "mv2", 0.5f);
        addMapLayer(mapView2, (TaskManager) tileLayers.get(tileLayers.size() - 1), lat, lon);

        //Draw tracks if not null
        if (trk1 != null)
            drawTrack(trk1, mapView1, ColorName.BLUE);
        if (trk2 != null)
            drawTrack(trk2, mapView2, ColorName.RED);

        ActivityUtils.applyDefaults(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 99 is shared with onPrepareOptionsMenu and onOptionsItemSelected.
        MenuItem item = menu.add(0, 99, 0, R.string.sync);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public void onDestroy() {
        // Sync layers are stopped before the views are released; then tile layers are purged and
        // destroyed, loaders are stopped and both lists are cleared.
        if (syncLayer1 != null)
            syncLayer1.stop();
        if (syncLayer2 != null)
            syncLayer2.stop();
        mapView1.release();
        mapView2.release();
        for (TaskManager m : (List<TaskManager>) tileLayers) {
            m.purge();
            m.destroy();
        }
        for (BaseLoader m : (List<BaseLoader>) trackLayers) {
            m.stop();
        }
        trackLayers.clear();
        tileLayers.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case 99:
                toggleSync();
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onPause() {
        for (BaseLoader m : (List<BaseLoader>) trackLayers)
            m.pauseWorkers();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        android.view.MenuItem item = menu.findItem(99);
        // The title names the action the next selection will perform, so it reads unsync while
        // synced.
        item.setTitle((synced) ? R.string.unsync : R.string.sync);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        for (BaseLoader m : (List<BaseLoader>) trackLayers)
            m.resumeWorkers();
    }

    /**
     * Builds a paint from the shared graphics factory with the given color, width and style;
     * drawTrack calls it with Camera.STROKE.
     */
    public final RenderBridge createStrokePaint(int color, int strokeWidth, Camera style) {
        RenderBridge paint = GraphicsFactory.INSTANCE.createPaint();
        paint.setRenderMode(color);
        paint.setSpecular(strokeWidth);
        paint.setCamera(style);
        return paint;
    }

    public final void addTileLayer(ResourceHolder mapView, String cacheId, float alpha) {
        // Uses the view's tile cache source and tile store limit and appends the result, which
        // onCreate relies on when it reads the last entry.
        tileLayers.add(LayerFactory.createTileLayer(this, cacheId, mapView.getModel().tileCache.getSource(), alpha, mapView.getModel().tileStore.getLimit(), true));
    }

    /**
     * Turning sync on builds one SyncLayer in each direction between the two views' tile sources;
     * turning it off stops both and drops them. The flag is flipped last, after either branch.
     */
    public final void toggleSync() {
        if (synced) {
            if (syncLayer1 != null)
                syncLayer1.stop();
            if (syncLayer2 != null)
                syncLayer2.stop();
            syncLayer1 = null;
            syncLayer2 = null;
        } else {
            syncLayer1 = new SyncLayer(mapView1.getModel().tileSource, mapView2.getModel().tileSource);
            syncLayer2 = new SyncLayer(mapView2.getModel().tileSource, mapView1.getModel().tileSource);

        }
        synced = !synced;
    }

    /**
     * Centers the view on the track's first point at zoom 15. It then adds one polyline layer per
     * segment, all sharing one paint, and finally one marker layer holding every marker.
     */
    public final void drawTrack(Track trk, ResourceHolder mapView, ColorName color) {
        GeoPoint gp = trk.getFirstPoint();
        if (gp != null) {
            mapView.setZoomLevel((byte) 15);
            LatLon mapPos = new LatLon(gp.latitude, gp.longitude);
            mapView.setCenter(mapPos);
        }
        // Stroke width scales with the tile cache's scale factor and is truncated to an int, e.g.
        // a factor of 2.0 gives 12.
        int stroke = (int) (6f * mapView.getModel().tileCache.getScaleFactor());
        RenderBridge paint = createStrokePaint(GraphicsFactory.INSTANCE.getColor(color), stroke, Camera.STROKE);
        float scale = aplicacion.config.dashScale;
        // Two equal values of 10 times config.dashScale, e.g. a dashScale of 1.5 gives {15, 15}.
        float[] di = new float[]{10 * scale, 10 * scale};
        paint.setColors(di);


        for (PolylineShape pl : trk.getSegments()) {
            PolylineLayer pll = new PolylineLayer(paint, GraphicsFactory.INSTANCE);
            List<LatLon> ll = new ArrayList<LatLon>();
            for (TrackPoint tp : (List<TrackPoint>) pl.getPointList()) {
                ll.add(new LatLon(tp.latitude, tp.longitude));
            }
            pll.setPoints(ll);
            Layer layer = (Layer) pll;
            mapView.getLayerManager().getLayers().add(layer);
        }
        MarkerLayer ml = new MarkerLayer();
        for (MapOverlayItem wp : trk.getMarkers()) {
            // Each marker is refreshed before its bitmap is read.
            wp.refresh(true);
            MarkerIcon mi = new MarkerIcon(wp.bitmap);
            // The vertical offset is minus half the icon height, e.g. an icon 48 high gets -24.
            OverlayItem oi = new OverlayItem(new LatLon(wp.latitude, wp.longitude), mi, 0, -(mi.getHeight() / 2));
            ml.items.add(oi);
        }
        mapView.getLayerManager().getLayers().add(ml);
    }

}
