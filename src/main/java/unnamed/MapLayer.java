package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * A map renderer laid in a container over the map view (vector maps, Mapbox styles...). The map
 * controller attaches it when such a map is chosen and forwards the life cycle to it.
 *
 * <p>The renderers name the same steps differently, so each step hands over to the other name a
 * renderer may have chosen.
 */
public abstract class MapLayer {

    /** Height, in pixels, the renderer scales its labels against. */
    public double mapHeight = 256;

    /** The map controller a renderer reports to. */
    public interface MapLayerCallback {

        /** A renderer shown (or null when it closed). */
        default void onRendererChanged(MapRenderer renderer) {
        }

        default void onDetached(MapRenderer renderer) {
            onRendererChanged(renderer);
        }

        /** Remembers the center when a drag of the map (to correct its offset) starts. */
        default void markDragStart() {
        }

        /** Undoes the offset of a map drag. */
        default void discardDragOffset() {
        }

        default void setCursorTracker(CursorTracker tracker) {
        }

        default ItemVertex getCurrentLevel() {
            return null;
        }
    }

    /** Receives a picture of the rendered map. */
    public interface MapLayerListener {
        void onBitmap(Bitmap bitmap);
    }

    public MapLayer() {
    }

    /** Shows the map of mapSource inside parent. */
    public void attach(Context context, ViewGroup parent, MapLayerCallback callback, MapSource mapSource, boolean paused) {
    }

    public void showMap(Context context, ViewGroup parent, MapLayerCallback callback, MapSource settings, boolean visible) {
    }

    /** Closes the renderer if it is shown; true when it was. */
    public boolean detach(MapLayerCallback callback) {
        return closeIfVisible(callback);
    }

    public boolean closeIfVisible(MapLayerCallback callback) {
        return false;
    }

    public void attachSource(HttpMapSource source, double zoom) {
    }

    public void detachSource(HttpMapSource source) {
    }

    public void pause() {
        onStop();
    }

    public void resume() {
        onStart();
    }

    public void destroy() {
        onDestroy();
    }

    public void onDestroy() {
        release();
    }

    public void release() {
    }

    public void invalidate() {
        invalidateView();
    }

    public void invalidateView() {
        redraw();
    }

    public void redraw() {
    }

    public void saveInstanceState(Bundle outState) {
        onSaveState(outState);
    }

    public void onSaveState(Bundle outState) {
        onSaveInstanceState(outState);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void show() {
    }

    public void updateOverlays() {
    }

    public void refreshStyle() {
        refreshTheme();
    }

    public void refreshTheme() {
    }

    public void reloadStyle() {
        refreshTheme();
    }

    public void onZoomChanged(double zoom) {
        onZoom(zoom);
    }

    public void onZoom(double zoom) {
    }

    /** Asks for a picture of the map, delivered to listener. */
    public void captureAsync(MapLayerListener listener) {
        setListener(listener);
    }

    public void setListener(MapLayerListener listener) {
    }
}
