/*
 * Hosts a Mapbox MapView inside a parent ViewGroup as a map layer, forwarding lifecycle events to
 * the view while one exists. attach replaces any earlier view, moves the current source lists into
 * the previous lists, and chooses how to load the style from the form of the style URL. sources
 * and sourceIds are parallel lists, and saveSourceList writes them to preferences when the layer
 * stops or detaches. After detach the view is gone, so methods that use mapView without a null
 * check need a prior attach.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.mapbox.maps.MapView;
import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class MapboxMapLayer extends MapLayer implements MapEventListeners.SourceListener, MapEventListeners.SourceAddListener {

    public MapLayer.MapLayerCallback listener;
    public MapView mapView;
    public MapOptions mapOptions;
    public String styleUrl;
    /**
     * Parallel to sourceIds. buildSourceKey reads both at the same index, so the two lists must
     * stay equal in length.
     */
    public final List<HttpMapSource> sources = new ArrayList<>();
    public final List sourceIds = new ArrayList<>();
    /**
     * Filled by attach with the sources that were current before the view was rebuilt.
     */
    public final List<HttpMapSource> previousSources = new ArrayList<>();
    public final List previousSourceIds = new ArrayList<>();

    public final void saveSourceList() {
        // Example: sources with ids a and b and source ids s1 and s2 give "a;s1,b;s2". Empty lists
        // store an empty string under "mb_mp_ly".
        String sourceIds = IntStream.range(0, sources.size())
                .mapToObj(this::buildSourceKey)
                .collect(Collectors.joining(","));

        PreferenceStore.of(Aplicacion.instance.config.placeholder)
                .edit()
                .putString("mb_mp_ly", sourceIds)
                .apply();
    }

    public final String buildSourceKey(int index) {
        return sources.get(index).getId() + ";" + sourceIds.get(index);
    }

    public List getSources() {
        return sources;
    }

    public List getSourceIds() {
        return sourceIds;
    }

    public void addSource(HttpMapSource source) {
        // Uses a default zoom of 1.0.
        addSourceWithZoom(source, 1.0);
    }

    public void addSourceWithZoom(HttpMapSource source, double zoom) {
        mapView.getMapboxMap();
        throw null;
    }

    @Override
    public void attachSource(HttpMapSource source, double zoom) {
        mapView.getMapboxMap();
        throw null;
    }

    @Override
    public void detachSource(HttpMapSource source) {

        if (sources.isEmpty()) {
            return;
        }

        mapView.getMapboxMap();
        throw null;
    }

    public void removeLastSource() {

        // Does nothing on an empty list; otherwise detaches the most recently added source.
        if (sources.isEmpty()) {
            return;
        }

        detachSource(sources.get(sources.size() - 1));
    }

    @Override
    public boolean detach(MapLayer.MapLayerCallback callback) {

        // Returns false without saving or notifying when there is no view or the view is not
        // VISIBLE (0).
        if (mapView == null || mapView.getVisibility() != 0) {
            return false;
        }

        // Sources are persisted and the callback notified before the view is torn down.
        saveSourceList();
        callback.onDetached(null);

        if (mapView != null) {
            ViewGroup parent = (ViewGroup) mapView.getParent();
            mapView.a();
            parent.removeAllViews();
            mapView = null;
        }

        return true;
    }

    @Override
    public void onStart() {
        // Each lifecycle forward is skipped while no view is attached.
        if (mapView != null) {
            mapView.c();
        }
    }

    @Override
    public void onResume() {
        if (mapView != null) {
            mapView.a();
        }
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.b();
        }
    }

    @Override
    public void onStop() {
        // Stopping persists the source list without touching the view.
        saveSourceList();
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onDestroy() {
        if (mapView != null) {
            mapView.d();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outData) {
    }

    @Override
    public void reloadStyle() {
        // Only style URLs starting with "mapbox" are reloaded; any other URL returns at once.
        if (styleUrl == null || !styleUrl.startsWith("mapbox")) {
            return;
        }

        // With the xRequired flag set, the loader gets an empty style string instead of styleUrl.
        if (Aplicacion.instance.config.xRequired) {
            StyleLoader styleLoader = new StyleLoader("");
            mapView.getMapboxMap();
            styleLoader.load();
            new StyleReloadListener(this);
            throw null;
        } else {
            StyleLoader styleLoader = new StyleLoader(styleUrl);
            mapView.getMapboxMap();
            styleLoader.load();
            new StyleReloadListener(this);
            throw null;
        }
    }

    @Override
    public void redraw() {
        if (mapView != null) {
            mapView.invalidate();
        }
    }

    @Override
    public void attach(Context context, ViewGroup parent, MapLayer.MapLayerCallback callback, MapSource mapSource, boolean isPrimary) {

        // mapSource must supply a non-null style URL, as startsWith is called on it below.
        String newStyleUrl = mapSource.getStyleUrl();

        // An existing view is released and the parent emptied, so only the new view ends up in it.
        if (mapView != null) {
            mapView.a();
            mapView = null;
            parent.removeAllViews();
        }

        mapView = new MapView(context, mapOptions);

        // The previous lists are appended to, not replaced, so repeated attaches accumulate
        // earlier sources.
        previousSources.addAll(sources);
        previousSourceIds.addAll(sourceIds);
        sources.clear();
        sourceIds.clear();

        listener = callback;

        parent.addView(mapView);
        styleUrl = newStyleUrl;

        if (styleUrl.startsWith("mapbox_")) {
            styleUrl = styleUrl.substring(7);
        }

        // Style loading runs only in premium or debug builds. Otherwise the view is added and no
        // style is requested.
        if (BuildFlags.premium || BuildFlags.debugMode) {
            // Order matters: "mapbox" URLs are tested before "http" ones. Anything else is read as
            // a local file only when it ends in ".json".
            if (styleUrl.startsWith("mapbox")) {
                StyleLoader styleLoader = new StyleLoader(styleUrl);
                mapView.getMapboxMap();
                styleLoader.load();
                new StyleLoadedListener(this, callback);
                new StyleOptions();
                throw null;
            } else if (styleUrl.startsWith("http")) {
                mapView.getMapboxMap();
                new StyleLoadedListener(this, callback);
                new StyleOptions();
                throw null;
            } else if (styleUrl.endsWith(".json")) {
                try {
                    new String(FileUtils.readBytes(new File(styleUrl)));
                    mapView.getMapboxMap();
                    new StyleLoadedListener(this, callback);
                    new StyleOptions();
                } catch (IOException e) {
                    // A file that cannot be read shows a toast and leaves the view visible without
                    // a style.
                    Aplicacion.instance.showToastMessage("Error loading mapbox style!", 0, 3);
                    mapView.setVisibility(0);
                    return;
                }
                throw null;
            } else {
                // Any other URL just makes the view visible.
                mapView.setVisibility(0);
            }
        }
    }


    @Override
    public void refreshStyle() {
        reloadStyle();
    }

    @Override
    public void onZoomChanged(double newZoom) {
        super.onZoomChanged(newZoom);
    }

    @Override
    public void setListener(MapLayer.MapLayerListener otherListener) {
        // Requires an attached view, since mapView is used here without a null check.
        mapView.e(new ListenerAdapter(otherListener));
    }

    public MapboxMapLayer() {

        // Picks the encoded key by build flag, premium first and test second, and keeps the
        // literal "no_key" otherwise.
        String codedKey = "no_key";
        if (BuildFlags.premium) {
            codedKey = PurchaseUtils.getEncodedKeyA();
        } else if (BuildFlags.useTestKey) {
            codedKey = PurchaseUtils.getEncodedKeyB();
        }
        LogUtils.log(codedKey);
        MapOptions.Setup.init(Aplicacion.instance);

        throw null;
    }
}
