/*
 * Keeps one map's center, zoom level and rotation, and turns touch gestures, animations and calls
 * from the map screens into updates of two MapViewport views. Touches on either view go to an
 * ActionCallbacks handler, which calls back into the gesture methods here; these move the map
 * through setMapCenter, setZoom and rotateBy, which push the new state to the active view, every
 * registered MapContext overlay, the optional Constraints and the listeners. setMapSource installs
 * a map and level, builds its tile layer, picks which of the two views is shown and positions it;
 * methods that read map levels need it to have set mapSource first. mapOffset, currentLocation,
 * mapAngle and rotation are the shared state that all moves keep in step. The lifecycle methods
 * forward to the overlay layer and the tile layer.
 */
package com.obdera.oruxmaps.actividades;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MapViewport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.BottomSheetPanel;
import unnamed.BuildFlags;
import unnamed.CoefficientProvider;
import unnamed.Constraints;
import unnamed.MapContext;
import unnamed.ItemVertex;
import unnamed.MapLayer;
import unnamed.MapLayer2;
import unnamed.MapLayerFactory;
import unnamed.MapLayerProvider;
import unnamed.MapSource;
import unnamed.PrefsHelper;
import unnamed.Tile;
import unnamed.Waypoint;

public class MapController implements MapLayer.MapLayerCallback, ActionCallbacks.Callback, BottomSheetPanel.MapHost {

    /**
     * Turns a natural logarithm into a base-2 one, so log(zoom) / LOG_2 counts map levels: an
     * image zoom of 4 adds 2 levels, 0.5 removes 1.
     */
    public static final double LOG_2 = Math.log(2.0);
    /**
     * Indexed by getTileSetIndex() + 8, so a tile set index of 0 picks 1f, -1 picks 0.8f and 2
     * picks 1.5f; indexes from -8 to 8 stay inside the array.
     */
    public static final float[] ZOOM_STEPS = {0.01f, 0.02f, 0.05f, 0.1f, 0.2f, 0.4f, 0.6f, 0.8f, 1f, 1.2f, 1.5f, 2f, 3f, 4f, 5f, 7.5f, 10f};
    /**
     * Powers of two from 1/8 to 32, one per array slot, so MAX_ZOOM_INDEX is 8.
     */
    public static final float[] ZOOM_POWERS = {0.125f, 0.25f, 0.5f, 1f, 2f, 4f, 8f, 16f, 32f};
    public static final int MAX_ZOOM_INDEX = ZOOM_POWERS.length - 1;
    /**
     * While set, redraws are skipped and a running animation cancels itself at its next frame
     * through cancelIfPaused.
     */
    public boolean paused;
    /**
     * Set by beginUserInteraction and cleared by endInteraction; onFling moves the map only while
     * it is set.
     */
    public boolean gestureInProgress;
    /**
     * Null until setMapSource succeeds; its levels array is indexed by mapIndex, and most map math
     * here reads levels[mapIndex].
     */
    public MapSource mapSource;
    public MapLayer2 tileLayer;
    public int mapIndex;
    /**
     * True between onGestureStart and onGestureEnd.
     */
    public boolean touchActive;
    /**
     * Angle the current level reports for the center point; rotation includes it, so rotation -
     * mapAngle is the rotation the user added.
     */
    public float mapAngle;
    /**
     * Angle handed to the active view and to the constraints.
     */
    public float rotation;
    public boolean destroyed;
    /**
     * When set, setMapCenter carries any change of mapAngle into rotation so the user's relative
     * rotation is kept.
     */
    public boolean rotationEnabled;
    /**
     * Limits in level units (level zoom plus log2 of the image zoom), set by setConstraints and
     * checked by setZoom.
     */
    public double minZoomLevel;
    public double maxZoomLevel;
    public PanListener panListener;
    public GestureListener gestureListener;
    public LocationListener2 locationListener;
    public ZoomListener zoomListener;
    public RotationListener rotationListener;
    /**
     * Half of the view's larger side, set by setConstraints; with enabled constraints the center
     * may not come closer than this to the top or bottom map edge once scaled by the image zoom.
     */
    public float halfViewSize;
    /**
     * Fractions of a map pixel left over by scrollBy, carried into the next call so slow drags are
     * not lost to truncation, and zeroed by endInteraction. Three drags of 0.4 pixel give 0.4, 0.8
     * and 1.2: only the third moves one pixel and keeps 0.2.
     */
    public float subPixelX;
    public float subPixelY;
    /**
     * Name of the map last loaded into the overlay layer; updateOverlay reloads only when the name
     * changes unless forced, and detachOverlay clears it to force the next load.
     */
    public String lastMapName;
    public boolean useAltSource;
    /**
     * Layer attached to the container by loadMap; lifecycle calls are forwarded to it when it is
     * not null.
     */
    public MapLayer overlay;
    public Constraints constraints;
    /**
     * animating is true while animateTo or animateZoom runs; animator holds the running animator
     * so a new animation can cancel it first.
     */
    public boolean animating;
    public ValueAnimator animator;
    public final Aplicacion app = Aplicacion.instance;
    public boolean gesturesEnabled = true;
    public boolean scrollEnabled = true;
    public boolean zoomEnabled = true;
    public boolean mapRotates = true;
    public boolean rotateEnabled = true;
    /**
     * normalMaxZoom comes from the preferences (8 or 32); maxZoom is the cap setZoom applies, held
     * at 8 for maps whose last level has zoom 20 or more.
     */
    public float normalMaxZoom = 8f;
    public float maxZoom = 8f;
    /**
     * Latitude and longitude of the map center; listeners receive this object itself, while
     * getLastLocation hands out copies.
     */
    public final Location currentLocation = new Location("");
    // mapOffset[0..1] = x,y en pixels MapaCoordenadas
    public final int[] mapOffset = {0, 0};
    /**
     * The three values computeTileLayout produced for the current source, reused when setMapSource
     * stays on the same source.
     */
    public int[] layerOffsets = {0, 0, 0};
    /**
     * Buffers reused across calls to avoid allocation: rotatePoint returns rotatedPoint and
     * screenToMap returns scratchPoint when given null, so their contents change on the next call.
     */
    public final float[] rotatedPoint = {0.0F, 0.0F};
    public final int[] scratchPoint = {0, 0};
    public final int[] scratchPixel = {0, 0};
    public final double[] scratchLatLon = {0.0, 0.0};
    /**
     * MapContext items told about every move, zoom and map change; addItem keeps an item from
     * being added twice.
     */
    public final ArrayList overlays = new ArrayList<>();
    public boolean loadTiles = true;
    /**
     * Registered with the tile layer; each event it gets schedules a redraw on the main thread.
     */
    public final MapViewController.MapEventListener tileListener = tile -> onMapReady(tile);
    public final ActionCallbacks gestureHandler;
    /**
     * Points at firstView or secondView; setMapSource switches it and the other view is kept
     * invisible.
     */
    public MapViewport activeView;
    public final MapViewport secondView;
    public final MapViewport firstView;
    public final ViewGroup container;

    /**
     * Both views start invisible, so nothing is shown until setMapSource makes one visible; both
     * send touches through the same handler.
     */
    public MapController(MapViewport primaryView, MapViewport secondaryView, ViewGroup container) {
        gestureHandler = new ActionCallbacks(this);
        this.activeView = primaryView;
        this.secondView = secondaryView;
        this.firstView = primaryView;
        this.container = container;
        View secondary = (View) secondaryView;
        secondary.setVisibility(View.INVISIBLE);
        View primary = (View) primaryView;
        primary.setVisibility(View.INVISIBLE);
        secondary.setOnTouchListener((v, e) -> onTouchSecond(v, e));
        primary.setOnTouchListener((v, e) -> onTouchFirst(v, e));
    }

    /**
     * Returns true in every case, so the views never handle touches themselves; events are dropped
     * while no map is set or gestures are off.
     */
    private boolean handleTouch(MotionEvent event) {
        if (!hasMap()) {
            return true;
        }
        if (!gesturesEnabled) {
            return true;
        }
        gestureHandler.handleEvent(event);
        return true;
    }

    /**
     * Turned off whenever a move or animation starts and back on when it ends.
     */
    private void setFilteringEnabled(boolean enabled) {
        this.activeView.setFiltering(enabled);
    }

    private void beginUserInteraction() {
        gestureInProgress = true;
        activeView.startMoving();
    }

    /**
     * bounds holds minimum latitude, maximum latitude, minimum longitude and maximum longitude in
     * that order; the comparisons are strict, so a point on an edge counts as outside.
     */
    private boolean isInsideBounds(double lat, double lon) {
        if (BuildFlags.boundsLimited) {
            return lat < BuildFlags.bounds[1] && lat > BuildFlags.bounds[0] && lon < BuildFlags.bounds[3] && lon > BuildFlags.bounds[2];
        }
        return true;
    }

    /**
     * The overlay layer reference is kept; clearing lastMapName makes the next updateOverlay load
     * again.
     */
    private void detachOverlay() {
        if (overlay != null) {
            overlay.detach(this);
        }
        lastMapName = null;
    }

    /**
     * Rotates a vector by angle degrees (0.0174... is pi/180): (10, 0) at 90 degrees becomes (0,
     * 10). Without mapRotates the vector is returned unchanged. The result array is shared, so
     * callers read it before the next call.
     */
    private float[] rotatePoint(float distX, float distY, double angle) {
        if (this.mapRotates) {
            double radians = angle * 0.017453292519943295;
            double cosD = Math.cos(radians);
            double sinD = Math.sin(radians);
            rotatedPoint[0] = (float) ((((double) distX) * cosD) - (((double) distY) * sinD));
            rotatedPoint[1] = (float) ((((double) distX) * sinD) + (((double) distY) * cosD));
        } else {
            rotatedPoint[0] = distX;
            rotatedPoint[1] = distY;
        }
        return rotatedPoint;
    }

    /**
     * Guards the redraw that tile events schedule, since they can arrive after pause or destroy.
     */
    private void invalidateIfIdle() {
        if (!paused && !destroyed) {
            activeView.postInvalidate();
        }
    }

    @Override
    public void onComputedScroll(MapViewport.ComputedScrollCallback callback) {
        setFilteringEnabled(false);
        beginUserInteraction();
        ((MapViewport) getMapView()).setCallWhenComputedScroll(callback);
        getMapView().postInvalidate();
    }

    /**
     * Reuses the overlay layer unless MapLayerProvider says this source needs a new one, in which
     * case the old one is detached first; attach runs on each call.
     */
    public final void loadMap(MapSource recorder) {
        lastMapName = recorder.getName();
        if (overlay != null) {
            if (MapLayerProvider.needsReload(recorder, overlay)) {
                overlay.detach(this);
                overlay = MapLayerProvider.create(recorder);
            }
        } else {
            overlay = MapLayerProvider.create(recorder);
        }
        overlay.attach(Aplicacion.instance, container, this, recorder, paused);
    }

    @Override
    public boolean hasMapLoaded() {
        return false;
    }

    /**
     * Ends any interaction first, which also drops leftover sub-pixel scroll, then projects the
     * coordinates onto the current level and centers there. Does nothing without a map or after
     * destroy.
     */
    public void scrollToLatLon(double lat, double lon) {
        if (mapSource != null && !destroyed) {
            setFilteringEnabled(true);
            endInteraction();
            mapSource.levels[mapIndex].getProjection().getTransformedInts(lat, lon, this.scratchPixel);
            setMapCenter(this.scratchPixel[0], this.scratchPixel[1], lat, lon);
        }
    }

    @Override
    public CoefficientProvider getMapOverlay() {
        return mapSource != null ? this.mapSource.levels[this.mapIndex].getProjection() : null;
    }

    /**
     * Rotates the screen delta into map axes, then divides by the image zoom: 30 screen pixels at
     * zoom 2 become 15 map pixels. The int cast truncates toward zero, so negative remainders
     * carry too. The new center pixel is converted back to coordinates before setMapCenter.
     */
    public void scrollBy(float totalX, float totalY) {
        if (mapSource != null && !destroyed) {
            float[] correctedDelta = rotatePoint(totalX, totalY, rotation);
            float zoomFactor = activeView.getImageZoom();
            float deltaX = correctedDelta[0] / zoomFactor + subPixelX;
            float deltaY = correctedDelta[1] / zoomFactor + subPixelY;
            int wholeX = (int) deltaX;
            int wholeY = (int) deltaY;
            subPixelX = deltaX - wholeX;
            subPixelY = deltaY - wholeY;
            int newX = mapOffset[0] + wholeX;
            int newY = mapOffset[1] + wholeY;
            mapSource.levels[mapIndex].getProjection().getDoubleArray(newX, newY, scratchLatLon);
            setMapCenter(newX, newY, scratchLatLon[0], scratchLatLon[1]);
        }
    }

    @Override
    public void onGestureEnd() {
        // Runs the same release notification as onTouchReleased.
        touchActive = false;
        if (gestureListener != null) {
            gestureListener.onTouchRelease();
        }
    }

    /**
     * px, py must be the pixel of latitude rx and longitude ry on the current level. Any rejected
     * move returns silently and leaves all state as it was.
     */
    public final void setMapCenter(int px, int py, double rx, double ry) {
        // Java's % keeps the sign, so 190 becomes -170 and -200 becomes 160; exactly 180 or -180
        // is left as it is.
        double newLong = ry % 360.0d;
        if (newLong > 180.0d) {
            newLong -= 360.0d;
        } else if (newLong < -180.0d) {
            newLong += 360.0d;
        }
        if (BuildFlags.boundsLimited && !isInsideBounds(rx, newLong)) {
            return;
        }
        if (constraints != null) {
            if (constraints.isEnabled()) {
                // Stops moves that go toward the top edge once the scaled distance to it is below
                // halfViewSize: at py 100, zoom 2 and halfViewSize 300, 200 - 300 < 0, so moving
                // up is refused while moving down is allowed.
                if (py * activeView.getImageZoom() - halfViewSize < 0.0F && py < mapOffset[1]) {
                    return;
                }
                // Same check against the bottom edge, using the level's height.
                if ((mapSource.levels[mapIndex].height - py) * activeView.getImageZoom() - halfViewSize < 0.0F && py > mapOffset[1]) {
                    return;
                }
            }
            // The constraints get a final say on the new position and level, whether or not they
            // are enabled.
            if (!constraints.allowsPosition(rx, newLong, mapIndex, mapSource.levels[mapIndex])) {
                return;
            }
        }
        currentLocation.setLatitude(rx);
        currentLocation.setLongitude(newLong);
        if (locationListener != null) {
            locationListener.onLocation(currentLocation);
        }
        mapOffset[0] = px;
        mapOffset[1] = py;
        // Each accepted move posts a waypoint of the new center to the application's progress
        // notifier.
        app.progressNotifier.post(new Waypoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
        float oldAngle = mapAngle;
        float newAngle = mapSource.levels[mapIndex].computeAngle(px, py, rx, newLong);
        mapAngle = newAngle;
        if (rotationEnabled && oldAngle != newAngle) {
            // Shifts rotation by the change in mapAngle so the user's relative rotation holds:
            // rotation 30 with mapAngle going from 10 to 12 becomes 32, still 20 relative.
            rotation = rotation - oldAngle + newAngle;
            activeView.setAngle(rotation);
            notifyRotation(rotation);
            if (rotationListener != null) {
                rotationListener.onRotationChanged(rotation - mapAngle != 0.0F, rotation);
            }
        }
        // Every overlay learns the new center before the view is moved, so both draw the same
        // frame.
        Iterator overlaysIter = overlays.iterator();
        while (overlaysIter.hasNext()) {
            MapContext context = (MapContext) overlaysIter.next();
            context.setXYMap(currentLocation, mapOffset, mapAngle);
        }
        activeView.centerOn(mapOffset[0], mapOffset[1]);
        if (!paused) {
            activeView.postInvalidate();
        }
    }

    @Override
    public void onGestureStart() {
        touchActive = true;
    }

    /**
     * Centers on the middle of the box and, with fitZoom, picks the level that shows the whole
     * box. The room available is 90% of the view divided by the zoom step of the tile set.
     */
    public void zoomToBounds(double north, double south, double east, double west, boolean fitZoom) {
        float currentStep = getZoomStep();
        float viewWidth = this.activeView.getWidth();
        float viewHeight = this.activeView.getHeight();
        int estimateWidth = (int) (viewWidth * 0.9F / currentStep);
        int estimateHeight = (int) (viewHeight * 0.9F / currentStep);
        double centerLat = (north + south) / 2.0;
        double centerLon = (east + west) / 2.0;
        int best = mapIndex;
        if (fitZoom) {
            int[] corner1 = {0, 0};
            int[] corner2 = {0, 0};
            int[] corner3 = {0, 0};
            // the last level on which the whole box still fits into the view wins
            for (int i = 0; i < mapSource.levels.length; i++) {
                CoefficientProvider p = mapSource.levels[i].getProjection();
                p.getTransformedInts(south, east, corner1);
                p.getTransformedInts(south, west, corner2);
                p.getTransformedInts(north, east, corner3);
                if (Math.abs(corner1[0] - corner2[0]) >= estimateWidth || Math.abs(corner1[1] - corner3[1]) >= estimateHeight) {
                    break;
                }
                best = i;
            }
        }
        Location expected = new Location("");
        expected.setLatitude(centerLat);
        expected.setLongitude(centerLon);
        // The zoom ratio between levels is two to the power of their difference: going from level
        // zoom 12 to 14 gives 4, from 12 to 10 gives 0.25.
        if (fitZoom && this.mapIndex != best) {
            float oldZoom = getZoom();
            int diffZLevel = mapSource.levels[best].zoom - mapSource.levels[this.mapIndex].zoom;
            float zs = 1 << Math.abs(diffZLevel);
            if (diffZLevel < 0) {
                zs = 1.0F / zs;
            }
            // Ratios from 1/64 to 32 are animated, and the zoom animation that follows snaps to
            // the matching level; larger jumps switch level at once and recenter.
            if (zs <= 32.0F && zs >= 0.015625F) {
                animateTo(centerLat, centerLon, oldZoom, zs);
            } else {
                setMapSource(mapSource, best, 1.0F, true, true, expected, false);
                scrollToLatLon(centerLat, centerLon);
            }
        } else {
            animateTo(centerLat, centerLon, 1.0F, 1.0F);
        }
        // Runs as soon as the animation starts and re-applies the current zoom through setZoom's
        // limits.
        zoomBy(1.0F);
    }

    @Override
    public int[] screenToMap(int x, int y, int[] result) {
        int width = activeView.getWidth();
        int height = activeView.getHeight();
        float imageZoom = activeView.getImageZoom();
        float[] rotated = rotatePoint((x - width / 2.0F) / imageZoom,
                (y - height / 2.0F - activeView.getPixelsMapCursorToViewCenter()) / imageZoom, rotation);
        if (result == null) {
            scratchPoint[0] = mapOffset[0] + (int) rotated[0];
            scratchPoint[1] = mapOffset[1] + (int) rotated[1];
            return scratchPoint;
        }
        result[0] = mapOffset[0] + (int) rotated[0];
        result[1] = mapOffset[1] + (int) rotated[1];
        return result;
    }

    /**
     * Setting destroyed makes scrollBy, scrollToLatLon and the tile redraw do nothing; the tile
     * layer is stopped and its listener removed.
     */
    public void destroy() {
        destroyed = true;
        MapLayer viewMapLayer = overlay;
        if (viewMapLayer != null) {
            viewMapLayer.destroy();
        }
        MapLayer2 viewMapLayer2 = tileLayer;
        if (viewMapLayer2 != null) {
            viewMapLayer2.stop();
            tileLayer.setTrackListener(null);
        }
    }

    @Override
    public float getRelativeRotation() {
        return rotation - mapAngle;
    }

    /**
     * Only sets the flag and pauses the overlay layer; onPause also saves the location and
     * releases tiles.
     */
    public void pause() {
        paused = true;
        MapLayer viewMapLayer = overlay;
        if (viewMapLayer != null) {
            viewMapLayer.pause();
        }
    }

    @Override
    public void invalidateMapOverlays() {
    }

    public void resume() {
        paused = false;
        MapLayer viewMapLayer = overlay;
        if (viewMapLayer != null) {
            viewMapLayer.resume();
        }
    }

    @Override
    public void invalidateMap() {
        if (!paused) {
            activeView.postInvalidate();
            MapLayer viewMapLayer = overlay;
            if (viewMapLayer != null) {
                viewMapLayer.invalidate();
            }
        }
    }

    public void saveInstanceState(Bundle bundle) {
        MapLayer viewMapLayer = overlay;
        if (viewMapLayer != null) {
            viewMapLayer.saveInstanceState(bundle);
        }
    }

    @Override
    public MapSource getMapSource() {
        return mapSource;
    }

    /**
     * Resumes the overlay layer before the map view and tile layer.
     */
    public void onResume() {
        MapLayer viewMapLayer = overlay;
        if (viewMapLayer != null) {
            viewMapLayer.onResume();
        }
        resumeMap();
    }

    @Override
    public void onScaleEnd(boolean isZoom) {
        // Once a pinch ends, the zoom is moved to whichever level best matches it.
        snapToNearestLevel();
    }

    /**
     * Pauses the overlay layer, then the view and tiles, and stores the location in the map
     * source.
     */
    public void onPause() {
        MapLayer viewMapLayer = overlay;
        if (viewMapLayer != null) {
            viewMapLayer.onPause();
        }
        saveAndPause();
    }

    @Override
    public void onFlingCancel() {
        abortFling();
    }

    @Override
    public void onZoomReset() {
        zoomBy(1.0f);
        endInteraction();
        setFilteringEnabled(true);
        invalidateMap();
    }

    /**
     * Remembered so that a tile layer built later by setMapSource gets the same setting.
     */
    public void setTilesEnabled(boolean enabled) {
        this.loadTiles = enabled;
        MapLayer2 viewMapLayer2 = tileLayer;
        if (viewMapLayer2 != null) {
            viewMapLayer2.setShowLabels(enabled);
        }
    }

    @Override
    public void refreshMap() {
    }

    public void refreshView() {
        this.activeView.computeLayout();
    }

    @Override
    public void setConstraints(Constraints constraints) {
        this.constraints = constraints;
        if (constraints != null) {
            float height = Math.max(this.activeView.getHeight(), this.activeView.getWidth());
            halfViewSize = height / 2.0F;
            minZoomLevel = Math.max(Math.log(height / (constraints.getBaseScale() * app.config.velocity)) / LOG_2, constraints.getMinZoomLevel());
            maxZoomLevel = constraints.getMaxZoomLevel();
        }
        updateConstraints();
    }

    public void loadPreferences(SharedPreferences sp) {
        // The app_z_ovl preference raises the normal cap from 8 to 32, yet maps with a last level
        // zoom of 20 or more stay capped at 8.
        float newNormalMax = sp.getBoolean("app_z_ovl", false) ? 32F : 8F;
        this.normalMaxZoom = newNormalMax;
        this.maxZoom = mapSource != null && mapSource.levels[mapSource.levels.length - 1].zoom >= 20 ? 8F : newNormalMax;
        Iterator iterStart = overlays.iterator();
        while (iterStart.hasNext()) {
            MapContext overlay = (MapContext) iterStart.next();
            overlay.reset();
        }
        // The default of 3 gives 3 / 99 + 0.02, about 0.05; the 0.02 keeps the friction above zero
        // when the preference is 0.
        float friction = PrefsHelper.getInt(sp, "ui_frict", 3) / 99.0F + 0.02F;
        gestureHandler.setFriction(friction);
    }

    /**
     * Tells the constraints of each rotation change; nothing happens without constraints.
     */
    public final void notifyRotation(float angle) {
        if (this.constraints != null) {
            this.constraints.applyRotation(angle);
        }
    }

    public void setLocationListener(LocationListener2 listener) {
        locationListener = listener;
    }

    public void setGestureListener(GestureListener listener) {
        gestureListener = listener;
    }

    public void setAltSource(boolean altSource) {
        this.useAltSource = altSource;
    }

    /**
     * angle is relative to the map's own angle, so 0 lines the view up with the map.
     */
    public void setRotationFromMap(float angle) {
        rotation = mapAngle + angle;
        this.activeView.setAngle(rotation);
        notifyRotation(rotation);
        if (!paused) {
            this.activeView.postInvalidate();
        }
        RotationListener listener = rotationListener;
        if (listener != null) {
            listener.onRotationChanged(rotation - mapAngle != 0.0F, rotation);
        }
    }

    public void setPanListener(PanListener listener) {
        panListener = listener;
    }

    public void setRotationListener(RotationListener listener) {
        rotationListener = listener;
    }

    public void setGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    /**
     * Without force, only zooms from 0.25 to maxZoom are accepted; animations pass force to skip
     * that range but still meet the constraints.
     */
    public final void setZoom(float zoom, boolean force) {
        if (force || zoom >= 0.25F && zoom <= maxZoom) {
            if (constraints != null) {
                if (constraints.isEnabled()) {
                    int y = mapOffset[1];
                    // Refuses any zoom at which the center would come closer to the top or bottom
                    // edge than halfViewSize.
                    if (y * zoom - halfViewSize < 0.0F || (mapSource.levels[mapIndex].height - y) * zoom - halfViewSize < 0.0F) {
                        return;
                    }
                }
                // The level the zoom reaches: level zoom 15 at image zoom 2 gives 16. Moving past
                // a limit is refused only when heading further out, so a zoom already outside can
                // come back.
                double level = mapSource.levels[mapIndex].zoom + Math.log(zoom) / LOG_2;
                float current = activeView.getImageZoom();
                if (level < minZoomLevel && zoom < current) {
                    return;
                }
                if (level > maxZoomLevel && zoom > current) {
                    return;
                }
                constraints.applyZoom(level);
            }
            activeView.setImageZoom(zoom);
            // Every overlay gets the new zoom; the false passed by addItem and setMapSource marks
            // a different case than the true here.
            Iterator iterator = overlays.iterator();
            while (iterator.hasNext()) {
                MapContext overlay = (MapContext) iterator.next();
                overlay.setZoomLevel(zoom, true);
            }
            activeView.postInvalidate();
        }
    }

    /**
     * Multiplies the current image zoom: 1.5 turns zoom 2 into 3, subject to setZoom's limits.
     */
    public void zoomBy(float factor) {
        setZoom(factor * activeView.getImageZoom(), false);
    }

    @Override
    public boolean onFling(boolean isZoom, float vx, float vy, float dx, float dy) {
        GestureListener listener = gestureListener;
        if (listener != null && !listener.onFling(isZoom, vx, vy, dx, dy)) {
            return false;
        }
        if (gestureInProgress) {
            scrollByDelta(-dx, -dy, true);
        }
        return true;
    }

    /**
     * Cancels any running animation, then moves the center over 1.2 seconds by straight
     * interpolation from the current center. When the two zooms differ, a zoom animation follows
     * unless paused or cancelled.
     */
    public void animateTo(double centerLat, double centerLon, final float fromZoom, final float toZoom) {
        ValueAnimator previous = this.animator;
        if (previous != null) {
            previous.cancel();
        }
        AnimationTarget context = new AnimationTarget();
        context.targetLat = centerLat;
        context.targetLon = centerLon;
        context.startLat = currentLocation.getLatitude();
        context.startLon = currentLocation.getLongitude();
        this.animating = true;
        setFilteringEnabled(false);
        beginUserInteraction();
        ValueAnimator coordsAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
        coordsAnimator.setDuration(1200L);
        coordsAnimator.addUpdateListener(valueAnimator -> onAnimationFrameCoords(coordsAnimator, context, valueAnimator));
        coordsAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // ValueAnimator calls onAnimationEnd after a cancel too, so this flag keeps a
                // cancelled move from starting the zoom animation.
                context.cancelled = true;
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs on normal end and on cancel alike, so the interaction state is restored in
                // both cases.
                MapController.this.setFilteringEnabled(true);
                MapController.this.endInteraction();
                animating = false;
                animator = null;
                if (fromZoom != toZoom && !paused && !context.cancelled) {
                    MapController.this.animateZoom(fromZoom, toZoom, true);
                } else {
                    MapController.this.invalidateMap();
                }
            }
        });
        this.animator = coordsAnimator;
        coordsAnimator.start();
    }

    public void setZoomListener(ZoomListener listener) {
        zoomListener = listener;
    }

    @Override
    public void onTouchReleased() {
        GestureListener listener = gestureListener;
        if (listener != null) {
            listener.onTouchRelease();
        }
    }

    /**
     * Cancels any running animation, then zooms over 0.8 seconds with setZoom's force flag.
     */
    public void animateZoom(float fromZoom, float toZoom, final boolean adjustLevel) {
        ValueAnimator previous = this.animator;
        if (previous != null) {
            previous.cancel();
        }
        this.animating = true;
        setFilteringEnabled(false);
        beginUserInteraction();
        ValueAnimator zoomAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
        zoomAnimator.setDuration(800L);
        zoomAnimator.addUpdateListener(valueAnimator -> onAnimationFrameZoom(zoomAnimator, fromZoom, toZoom, valueAnimator));
        zoomAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // With adjustLevel, the map switches to the level that best matches the final
                // zoom.
                if (adjustLevel) {
                    MapController.this.snapToNearestLevel();
                }
                MapController.this.setFilteringEnabled(true);
                MapController.this.endInteraction();
                // Scrolling by zero re-runs setMapCenter on the current pixel, so location, angle
                // and overlays match the final zoom and level.
                MapController.this.scrollBy(0.0F, 0.0F);
                animating = false;
                animator = null;
            }
        });
        this.animator = zoomAnimator;
        zoomAnimator.start();
    }

    @Override
    public void onScroll(float dx, float dy) {
        GestureListener listener = gestureListener;
        if (listener == null || listener.onScroll(dx, dy)) {
            setFilteringEnabled(false);
            beginUserInteraction();
        }
    }

    /**
     * Returns false after cancelling when paused, so the frame is skipped; the cancel then runs
     * the animator's end handler.
     */
    public final boolean cancelIfPaused(ValueAnimator animator) {
        if (paused) {
            setFilteringEnabled(true);
            endInteraction();
            animator.cancel();
            return false;
        }
        return true;
    }

    /**
     * Also drops leftover sub-pixel scroll, so the next drag starts from whole pixels.
     */
    public void endInteraction() {
        gestureInProgress = false;
        activeView.stopMoving();
        subPixelX = 0.0F;
        subPixelY = 0.0F;
    }

    @Override
    public boolean isRotateEnabled() {
        return rotateEnabled;
    }

    /**
     * Sends the center, the level in level units, rotation and current level to the constraints;
     * nothing happens without constraints or a map.
     */
    public final void updateConstraints() {
        if (this.constraints != null) {
            double level = mapSource.levels[mapIndex].zoom + Math.log(this.activeView.getImageZoom()) / LOG_2;
            constraints.update(currentLocation.getLatitude(), currentLocation.getLongitude(), level, rotation, mapIndex, mapSource.levels[mapIndex]);
        }
    }

    @Override
    public void addItem(MapContext item) {
        if (!overlays.contains(item)) {
            item.refresh();
            item.setZoomLevel(activeView.getImageZoom(), false);
            item.setMap(mapSource, mapIndex);
            overlays.add(item);
            activeView.addPintable(item);
        }
    }

    /**
     * Loads the overlay layer for a supported source whose name changed, or when forced; an
     * unsupported source or no map detaches it. Disabled builds skip all of this.
     */
    public final void updateOverlay(boolean force) {
        if (BuildFlags.overlaysDisabled) {
            return;
        }
        MapSource source = getMapSource();
        if (source != null && supportsTileSet(source)) {
            String sourceName = source.getName();
            if (sourceName != null && (force || !sourceName.equals(lastMapName))) {
                loadMap(source);
            }
        } else {
            detachOverlay();
        }
    }

    /**
     * Describes the world pixel once, with its coordinates, zoom, rotation and the level's
     * resolution there, and hands that to every overlay for drawing.
     */
    public void drawOverlays(List itemVertex, int worldX, int worldY) {
        double[] latLon = new double[]{0.0d, 0.0d};
        mapSource.levels[mapIndex].getProjection().getDoubleArray(worldX, worldY, latLon);
        MapContext.OverlayListener overlayInfo = new MapContext.OverlayListener(worldX, worldY, latLon[0], latLon[1], activeView.getImageZoom(), rotation, mapSource.levels[mapIndex].getResolution(latLon[0], latLon[1]));
        Iterator iterator = overlays.iterator();
        while (iterator.hasNext()) {
            MapContext overlay = (MapContext) iterator.next();
            overlay.drawItems(itemVertex, overlayInfo);
        }
    }

    @Override
    public void onPanStart(float totalX, float totalY) {
        if (panListener != null) {
            panListener.onPanStart(totalX, totalY);
        }
    }

    @Override
    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    /**
     * Releases the tile layer's tiles and stores the center and level in the map source so they
     * can be restored.
     */
    public final void saveAndPause() {
        activeView.setPaused(true);
        MapLayer2 layer = tileLayer;
        if (layer != null) {
            layer.release();
        }
        if (mapSource != null) {
            mapSource.saveLocation(currentLocation, mapIndex);
        }
    }

    /**
     * useAltSource decides which of the source's support checks applies; the result also picks the
     * view in setMapSource.
     */
    public final boolean supportsTileSet(MapSource mapSource) {
        if (useAltSource) {
            return mapSource.isAltSupported();
        }
        return mapSource.isSupported();
    }

    @Override
    public Context getContext() {
        return Aplicacion.instance;
    }

    @Override
    public void onFlingStart(float velocityX, float velocityY, float scrollX, float scrollY) {
    }

    /**
     * Does nothing without a map and tile layer; otherwise registers the tile listener again,
     * redraws tiles and recenters the view.
     */
    public final void resumeMap() {
        activeView.setPaused(false);
        if (mapSource != null) {
            MapLayer2 layer = tileLayer;
            if (layer != null) {
                layer.invalidate();
                tileLayer.setTrackListener(tileListener);
                activeView.stopMoving();
                activeView.setFiltering(true);
                activeView.redrawTiles();
                activeView.centerOn(mapOffset[0], mapOffset[1]);
                activeView.postInvalidate();
            }
        }
    }

    @Override
    public void onScrollFinished() {
        setFilteringEnabled(true);
        endInteraction();
        invalidateMap();
    }

    /**
     * baseFactor is the zoom step of this tile set. Above 1.5 times it the map tries finer levels,
     * below 0.75 times coarser ones; in between only the zoom listener is called.
     */
    public final void snapToNearestLevel() {
        float currentFactor = activeView.getImageZoom();
        float baseFactor = ZOOM_STEPS[getTileSetIndex() + 8];
        if (currentFactor > 1.5f * baseFactor) {
            int baseIndex = mapIndex;
            if (baseIndex < mapSource.levels.length - 1) {
                float bestFactor = baseFactor;
                int tryIndex = baseIndex + 1;
                ItemVertex[] levels;
                boolean forced;
                // walk to finer levels while the resulting zoom gets closer to the base factor
                while (true) {
                    levels = mapSource.levels;
                    if (tryIndex < levels.length) {
                        bestFactor = currentFactor / (1 << levels[tryIndex].zoom - levels[tryIndex - 1].zoom);
                        if ((bestFactor >= baseFactor ? bestFactor / baseFactor : baseFactor / bestFactor) < (currentFactor >= baseFactor ? currentFactor / baseFactor : baseFactor / currentFactor)) {
                            baseIndex = tryIndex;
                            tryIndex++;
                            currentFactor = bestFactor;
                            continue;
                        }
                        // A zoom above 7 takes the next level anyway at factor 0.5, marked forced:
                        // zoom 8 with a level 7 steps finer gives 0.0625, farther than 8, yet it
                        // is taken.
                        if (currentFactor > 7.0) {
                            if (bestFactor < 0.5) {
                                bestFactor = 0.5F;
                                forced = true;
                                break;
                            }
                        } else {
                            // Unforced, setMapSource works the factor out itself from the current
                            // zoom and the level change while the source and tile layer stay, so
                            // the bestFactor left here goes unused.
                            tryIndex = baseIndex;
                        }
                    } else {
                        tryIndex = baseIndex;
                    }
                    forced = false;
                    break;
                }
                if (tryIndex != mapIndex) {
                    ItemVertex bestLevel = levels[tryIndex];
                    // The switch happens only when the new level covers the center; otherwise zoom
                    // and level stay as they are.
                    if (bestLevel.contains(currentLocation.getLatitude(), currentLocation.getLongitude(), Aplicacion.instance.config.updateCount, Aplicacion.instance.config.vSpacing)) {
                        setMapSource(mapSource, tryIndex, bestFactor, true, forced, currentLocation, false);
                    }
                }
            }
        } else if (currentFactor < 0.75f * baseFactor) {
            int baseIndex = mapIndex;
            if (baseIndex > 0) {
                float bestFactor = baseFactor;
                int tryIndex = baseIndex - 1;
                boolean forced;
                // walk to coarser levels while the resulting zoom gets closer to the base factor
                while (true) {
                    if (tryIndex >= 0) {
                        ItemVertex[] levels = mapSource.levels;
                        bestFactor = currentFactor / (1.0F / (1 << -(levels[tryIndex].zoom - levels[tryIndex + 1].zoom)));
                        if ((bestFactor >= baseFactor ? bestFactor / baseFactor : baseFactor / bestFactor) < (currentFactor >= baseFactor ? currentFactor / baseFactor : baseFactor / currentFactor)) {
                            baseIndex = tryIndex;
                            tryIndex--;
                            currentFactor = bestFactor;
                            continue;
                        }
                        // A zoom below 0.4 takes the coarser level anyway, capped at factor 8.
                        if (currentFactor < 0.4) {
                            if (bestFactor > 8.0) {
                                bestFactor = 8.0F;
                                forced = true;
                                break;
                            }
                        } else {
                            tryIndex = baseIndex;
                        }
                    } else {
                        tryIndex = baseIndex;
                    }
                    forced = false;
                    break;
                }
                if (tryIndex != mapIndex) {
                    ItemVertex bestLevel = mapSource.levels[tryIndex];
                    if (bestLevel.contains(currentLocation.getLatitude(), currentLocation.getLongitude(), Aplicacion.instance.config.updateCount, Aplicacion.instance.config.vSpacing)) {
                        setMapSource(mapSource, tryIndex, bestFactor, true, forced, currentLocation, false);
                    }
                }
            }
        }
        // Called after every snap, whether or not the level changed.
        ZoomListener listener = zoomListener;
        if (listener != null) {
            listener.onAdjust();
        }
    }

    @Override
    public void removeItem(MapContext item) {
        overlays.remove(item);
        activeView.removePintable(item);
    }

    public void abortFling() {
        activeView.abortFling();
    }

    /** Set while a screen edits what the map shows (the route editor); drags still go to the gesture listener first. */
    public boolean editMode;

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /** The listener of one-finger pans (the editing screens). */
    public void setMapListener(PanListener listener) {
        setPanListener(listener);
    }

    /** The level shown, or null. */
    public ItemVertex getCurrentLayer() {
        return getTrack();
    }

    /** How much the shown level is magnified on screen. */
    public float getScaleFactor() {
        return getZoom();
    }

    /**
     * Same as invalidateMap.
     */
    public void redraw() {
        invalidateMap();
    }

    /** A map is set, so map pixels and coordinates can be converted. */
    public boolean isReady() {
        return getTrack() != null;
    }

    /** Map pixels of the level shown under the screen point x, y. */
    public int[] toMapPixels(int x, int y, int[] result) {
        return screenToMap(x, y, result);
    }

    /** Converts map pixels of the level shown to latitude and longitude; null without a map. */
    public CoefficientProvider getPixelConverter() {
        return getMapOverlay();
    }

    public void stopScroll() {
        abortFling();
    }

    @Override
    public void onPanMove(float totalX, float totalY) {
        if (panListener != null) {
            panListener.onPanMove(totalX, totalY);
        }
    }

    /**
     * Indexes 1 and 2 hold latitude and longitude of the viewport's top-left corner, 0 and 3 those
     * of the bottom-right corner; all four stay 0 without a map.
     */
    public double[] getViewportBounds() {
        double[] bounds = new double[4];
        CoefficientProvider projection = getMapOverlay();
        if (projection != null) {
            Rect viewPortZoom = activeView.getViewPortZoom();
            int left = viewPortZoom.left;
            int right = viewPortZoom.right;
            int top = viewPortZoom.top;
            int bottom = viewPortZoom.bottom;
            double[] doubleArray = projection.getDoubleArray(left, top, new double[2]);
            bounds[1] = doubleArray[0];
            bounds[2] = doubleArray[1];
            // The same buffer is reused; the top-left values were already copied into bounds.
            double[] doubleArray2 = projection.getDoubleArray(right, bottom, doubleArray);
            bounds[0] = doubleArray2[0];
            bounds[3] = doubleArray2[1];
        }
        return bounds;
    }

    @Override
    public void onPanEnd(float totalX, float totalY) {
        if (panListener != null) {
            panListener.onPanEnd(totalX, totalY);
        }
    }

    /**
     * The active view, which setMapSource can switch to the other one.
     */
    public View getMapView() {
        return (View) this.activeView;
    }

    /** The level shown, or null. */
    @Override
    public ItemVertex getTrack() {
        if (mapSource != null) {
            return mapSource.levels[mapIndex];
        }
        return null;
    }

    /** Index of the level shown. */
    @Override
    public int getMapMode() {
        return mapIndex;
    }

    /** Map pixel under view pixel (x, y). */
    @Override
    public int[] projectPoints(int x, int y, int[] out) {
        return screenToMap(x, y, out);
    }

    /** The map shown, or null. */
    @Override
    public MapSource getRecorder() {
        return mapSource;
    }

    /** The image zoom. */
    @Override
    public float getSpeed() {
        return activeView.getImageZoom();
    }

    /** The center pixel, in p or a new array when p is null. */
    @Override
    public int[] convertPoints(int[] p) {
        return getMapOffset(p);
    }

    // The same steps under the names the map screens call them

    public MapSource getMap() {
        return mapSource;
    }

    /** A copy of the center. */
    public Location getCenter() {
        return getLastLocation();
    }

    /**
     * Same arguments and result as setMapSource.
     */
    public boolean setMap(MapSource source, int index, float zoomLevel, boolean adjustZoom, boolean useZoomLevel, Location center, boolean forceReload) {
        return setMapSource(source, index, zoomLevel, adjustZoom, useZoomLevel, center, forceReload);
    }

    /** Draws the map again. */
    public void refresh() {
        // Lays the view out again before redrawing.
        refreshView();
        invalidateMap();
    }

    /** Another map can be chosen while the controller is alive. */
    public boolean canChangeMap() {
        return !destroyed;
    }

    /**
     * True from the start of animateTo or animateZoom until its end handler runs.
     */
    public boolean isAnimated() {
        return animating;
    }

    /** Centers the map on latitude, longitude; animated keeps moving it there over a moment. */
    public void moveTo(double lat, double lon, boolean animated, boolean keepZoom) {
        if (animated) {
            // Equal from and to zooms move only the center, so no zoom animation follows.
            float zoom = getZoom();
            animateTo(lat, lon, zoom, zoom);
        } else {
            scrollToLatLon(lat, lon);
        }
    }

    public void centerAt(double lat, double lon) {
        scrollToLatLon(lat, lon);
    }

    public void addOverlay(MapContext item) {
        addItem(item);
    }

    public void saveState(Bundle bundle) {
        saveInstanceState(bundle);
    }

    /**
     * Forwarded to the overlay layer when there is one.
     */
    public void onStart() {
        if (overlay != null) {
            overlay.onStart();
        }
    }

    public void onStop() {
        if (overlay != null) {
            overlay.onStop();
        }
    }

    /** Frees the tiles in memory; they are read again when shown. */
    public void trimMemory() {
        // Releases the tile layer's tiles and passes the low-memory call to the overlay layer.
        if (tileLayer != null) {
            tileLayer.release();
        }
        if (overlay != null) {
            overlay.onLowMemory();
        }
    }

    /**
     * Same as destroy.
     */
    public void release() {
        destroy();
    }

    /** These screens don't drag the map to correct its offset, so there is none to apply. */
    @Override
    public boolean isFollowing() {
        return false;
    }

    /**
     * The angle of the current level at the center, without the user's rotation.
     */
    public float getBaseRotation() {
        return this.mapAngle;
    }

    @Override
    public void onRotate(float angle) {
        rotateBy(angle);
    }

    public MapLayer getOverlay() {
        return overlay;
    }

    @Override
    public Location getLastLocation() {
        // A copy, so callers can change it without moving the map.
        return new Location(this.currentLocation);
    }

    /**
     * Same lookup as in snapToNearestLevel: index 0 gives 1f.
     */
    public float getZoomStep() {
        return ZOOM_STEPS[getTileSetIndex() + 8];
    }

    @Override
    public int getMapIndex() {
        return mapIndex;
    }

    /**
     * A source index of 0 falls back to the app's configured value.
     */
    public int getTileSetIndex() {
        if (mapSource != null) {
            int sourceIndex = mapSource.sourceIndex;
            if (sourceIndex != 0) {
                return sourceIndex;
            }
        }
        return app.config.spanCount;
    }

    @Override
    public void scrollByDelta(float dx, float dy, boolean fling) {
        scrollBy(dx, dy);
    }

    /**
     * Clears the buffer before projecting, then writes the pixel of the coordinates on the given
     * level.
     */
    public final void toTilePixel(MapSource mapSource, int mapIndex, int[] resultBuffer, double latitude, double longitude) {
        resultBuffer[0] = 0;
        resultBuffer[1] = 0;
        mapSource.levels[mapIndex].getProjection().getTransformedInts(latitude, longitude, resultBuffer);
    }

    @Override
    public double getDistance() {
        float zoom = getZoom();
        Location location = getLastLocation();
        return mapSource.levels[mapIndex].getResolution(location.getLatitude(), location.getLongitude()) * app.config.velocity / zoom;
    }

    /**
     * delta adds to the current angle, unlike setRotationFromMap, which sets it relative to the
     * map's own angle.
     */
    public void rotateBy(float delta) {
        rotation += delta;
        activeView.setAngle(rotation);
        notifyRotation(rotation);
        if (!paused) {
            activeView.postInvalidate();
        }
        if (rotationListener != null) {
            // The flag tells whether any rotation relative to the map remains.
            rotationListener.onRotationChanged(rotation - mapAngle != 0.0F, rotation);
        }
    }

    @Override
    public float getBearing() {
        return rotation;
    }

    public boolean hasMap() {
        return mapSource != null;
    }

    @Override
    public boolean onFlingEnd(float velocityX, float velocityY) {
        setFilteringEnabled(true);
        endInteraction();
        return false;
    }

    /**
     * Interpolates in a straight line: halfway from (40, 0) to (42, 2) centers on (41, 1). Frames
     * arriving while paused cancel the animation instead.
     */
    public final void onAnimationFrameCoords(ValueAnimator startAnimator, AnimationTarget context, ValueAnimator animation) {
        if (cancelIfPaused(startAnimator)) {
            double progress = animation.getAnimatedFraction();
            scrollToLatLon((context.targetLat - context.startLat) * progress + context.startLat, progress * (context.targetLon - context.startLon) + context.startLon);
        }
    }

    @Override
    public float getZoom() {
        return activeView.getImageZoom();
    }

    /**
     * Interpolates the zoom itself: halfway from 1 to 4 gives 2.5. force lets intermediate values
     * outside the normal range pass.
     */
    public final void onAnimationFrameZoom(ValueAnimator startAnimator, float fromZoom, float toZoom, ValueAnimator animation) {
        if (cancelIfPaused(startAnimator)) {
            setZoom(fromZoom + (toZoom - fromZoom) * animation.getAnimatedFraction(), true);
        }
    }

    @Override
    public void onZoomChange(float newZoom) {
        // newZoom acts as a factor on the current zoom.
        zoomBy(newZoom);
    }

    @Override
    public boolean isMapMissing() {
        return !hasMap();
    }

    /**
     * Tile events go through app.runOnMainThread before the view is touched.
     */
    public final void onMapReady(Tile tile) {
        app.runOnMainThread(() -> invalidateIfIdle());
    }

    @Override
    public int[] getMapOffset(int[] result) {
        if (result == null) {
            result = new int[]{0, 0};
        }
        result[0] = mapOffset[0];
        result[1] = mapOffset[1];
        return result;
    }

    /**
     * Both views share one gesture handler, so either view can take the touch.
     */
    public final boolean onTouchSecond(View view, MotionEvent event) {
        return handleTouch(event);
    }

    @Override
    public void onComputedScrollEnd() {
        ((MapViewport) getMapView()).setCallWhenComputedScroll(null);
        endInteraction();
        setFilteringEnabled(true);
        invalidateMap();
    }

    public final boolean onTouchFirst(View view, MotionEvent event) {
        return handleTouch(event);
    }

    @Override
    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    /**
     * Returns true once the map, level, tile layer, view and center are all in place, false when
     * nothing changed or the map cannot be shown. Same source, same index and no forceReload
     * return false at once.
     */
    public boolean setMapSource(MapSource mapSource, int mapIndex, float zoomLevel, boolean adjustZoom, boolean useZoomLevel, Location mapCenter, boolean forceReload) {
        MapSource source = mapSource;
        if (mapSource == this.mapSource && mapIndex == this.mapIndex && !forceReload) {
            return false;
        }
        int[] pointBuffer = {0, 0};
        Location previousLocation = new Location(currentLocation);
        // A new, incomplete source is swapped for the one withFallback returns.
        if (mapSource != this.mapSource && supportsTileSet(mapSource) && !mapSource.complete) {
            source = mapSource.withFallback();
        }
        // Sources smaller than 512 are swapped for the result of reduced(512).
        if (source != this.mapSource && supportsTileSet(source) && source.getSize() < 512) {
            source = source.reduced(512);
        }
        // An index past the last level is clamped to it; a negative index becomes 0 below.
        if (mapIndex >= source.levels.length) {
            mapIndex = source.levels.length - 1;
        }
        int maxZoomIndex = mapIndex < 0 ? 0 : mapIndex;
        // Without adjustZoom and with a map already shown, the level with the same zoom as the
        // current one is picked and the mapIndex argument is not used.
        if (!adjustZoom && this.mapSource != null) {
            maxZoomIndex = source.indexForLevel(this.mapSource.levels[this.mapIndex].zoom);
        }
        // The center is the given location if the level covers it, else the location the source
        // stores, else the level's own center; each choice is refused with a message when outside
        // the build's bounds.
        if (mapCenter != null && source.levels[maxZoomIndex].contains(mapCenter.getLatitude(), mapCenter.getLongitude(), Aplicacion.instance.config.updateCount, Aplicacion.instance.config.vSpacing)) {
            if (BuildFlags.boundsLimited && !isInsideBounds(mapCenter.getLatitude(), mapCenter.getLongitude())) {
                Aplicacion.instance.showMessage(com.obdera.oruxmapsbeta.R.string.out_bbx, 0, 3);
                return false;
            }
            toTilePixel(source, maxZoomIndex, pointBuffer, mapCenter.getLatitude(), mapCenter.getLongitude());
            currentLocation.set(mapCenter);
        } else {
            Location location = new Location("");
            source.fillLocation(location);
            if (source.levels[maxZoomIndex].contains(location.getLatitude(), location.getLongitude(), Aplicacion.instance.config.updateCount, Aplicacion.instance.config.vSpacing)) {
                if (BuildFlags.boundsLimited && !isInsideBounds(location.getLatitude(), location.getLongitude())) {
                    Aplicacion.instance.showMessage(com.obdera.oruxmapsbeta.R.string.out_bbx, 0, 3);
                    return false;
                }
                toTilePixel(source, maxZoomIndex, pointBuffer, location.getLatitude(), location.getLongitude());
                currentLocation.set(location);
            } else {
                double[] center = source.levels[maxZoomIndex].getCenter();
                if (BuildFlags.boundsLimited && !isInsideBounds(center[0], center[1])) {
                    Aplicacion.instance.showMessage(com.obdera.oruxmapsbeta.R.string.out_bbx, 0, 3);
                    return false;
                }
                toTilePixel(source, maxZoomIndex, pointBuffer, center[0], center[1]);
                currentLocation.setLatitude(center[0]);
                currentLocation.setLongitude(center[1]);
            }
        }
        int[] offsets = {0, 0, 0};
        MapLayer2 tileLayerRef;
        // Same source with a tile layer: offsets are reused. Unless useZoomLevel, the zoom is
        // rescaled so the screen scale stays: zoom 2 going one level finer becomes 1.
        if (this.mapSource == source && (tileLayerRef = tileLayer) != null) {
            int diffZLevel = source.levels[maxZoomIndex].zoom - source.levels[this.mapIndex].zoom;
            if (!useZoomLevel) {
                float scale = diffZLevel > 0 ? 1 << diffZLevel : 1.0F / (1 << -diffZLevel);
                zoomLevel = activeView.getImageZoom() / scale;
            }
            offsets[0] = layerOffsets[0];
            offsets[1] = layerOffsets[1];
            offsets[2] = layerOffsets[2];
        } else {
            MapViewController.computeTileLayout(source.getSize(), offsets);
            tileLayerRef = MapLayerFactory.create(source, false, useAltSource);
            // A layer that is not loading, or a layout with offsets[1] of 0, counts as failure:
            // the old center is restored and no other field has been changed yet.
            if (!tileLayerRef.isLoading() || offsets[1] == 0) {
                app.showToastMessage(app.getString(com.obdera.oruxmapsbeta.R.string.error_maps) + "-->" + source.getDisplayName(), 1, 3);
                currentLocation.set(previousLocation);
                return false;
            }
            this.maxZoom = source.levels[source.levels.length - 1].zoom >= 20 ? 8.0F : this.normalMaxZoom;
            // The old tile layer is stopped and loses its listener only after the new one is known
            // to work.
            if (this.mapSource != null && tileLayer != null) {
                tileLayer.stop();
                tileLayer.setTrackListener(null);
            }
            tileLayerRef.setShowLabels(loadTiles);
            tileLayerRef.setZoom(offsets[0]);
            tileLayerRef.setTrackListener(tileListener);
            app.showToastMessage(app.getString(com.obdera.oruxmapsbeta.R.string.map_loaded) + " " + source.getDisplayName(), 1, 4);
        }
        this.tileLayer = tileLayerRef;
        this.layerOffsets = offsets;
        this.mapSource = source;
        this.mapIndex = maxZoomIndex;
        MapViewport viewport;
        MapViewport viewport2;
        // Supported tile sets go to the second view, others to the first.
        if (supportsTileSet(source)) {
            viewport = this.secondView;
            viewport2 = this.firstView;
        } else {
            viewport = this.firstView;
            viewport2 = this.secondView;
        }
        viewport.setRotation(mapRotates);
        // On a switch, the new view takes over the cursor position, pintables, angle and pause
        // state, and the hidden view frees its bitmaps.
        if (this.activeView != viewport || ((View) viewport).getVisibility() != View.VISIBLE) {
            viewport.setVisibility(View.VISIBLE);
            viewport2.setVisibility(View.INVISIBLE);
            viewport2.releaseBitmaps();
            viewport.setCursorRelativePosition(this.activeView.getCursorRelativePosition());
            viewport.setPintables(this.activeView.getPintables());
            viewport.setAngle(this.rotation);
            viewport.setPaused(this.activeView.isPaused());
        }
        this.activeView = viewport;
        ItemVertex level = this.mapSource.levels[this.mapIndex];
        // The level's minimum x and y are passed less one.
        viewport.loadMap(this.tileLayer, level.zoom, level.minX - 1, level.minY - 1, pointBuffer, offsets[0], offsets[1], offsets[2], this.mapSource.useTiles);
        updateOverlay(forceReload);
        // The zoom is set after loadMap so the view applies it to the new level.
        this.activeView.setImageZoom(zoomLevel);
        this.mapOffset[0] = pointBuffer[0];
        this.mapOffset[1] = pointBuffer[1];
        // The center coordinates are read back from the pixel, so location and offset agree after
        // rounding.
        this.mapSource.levels[this.mapIndex].getProjection().getDoubleArray(this.mapOffset[0], this.mapOffset[1], this.scratchLatLon);
        this.currentLocation.setLatitude(this.scratchLatLon[0]);
        this.currentLocation.setLongitude(this.scratchLatLon[1]);
        // mapAngle is recomputed for the new center; rotation is left as it is.
        this.mapAngle = source.levels[maxZoomIndex].computeAngle(this.mapOffset[0], this.mapOffset[1], this.scratchLatLon[0], this.scratchLatLon[1]);
        // Every overlay gets the new center, zoom and map before the redraw.
        Iterator iterator = this.overlays.iterator();
        while (iterator.hasNext()) {
            MapContext overlay = (MapContext) iterator.next();
            overlay.setXYMap(this.currentLocation, this.mapOffset, this.mapAngle);
            overlay.setZoomLevel(zoomLevel, false);
            overlay.setMap(this.mapSource, this.mapIndex);
        }
        this.activeView.postInvalidate();
        LocationListener2 listener = this.locationListener;
        if (listener != null) {
            listener.onLocation(this.currentLocation);
        }
        return true;
    }

    /**
     * Called at the end of each snapToNearestLevel.
     */
    public interface ZoomListener {
        void onAdjust();
    }

    /**
     * Receives the shared center object, which changes on the next move.
     */
    public interface LocationListener2 {
        void onLocation(Location location);
    }

    /**
     * onFling returning false vetoes the fling; onScroll returning false keeps the interaction
     * from starting.
     */
    public interface GestureListener {
        boolean onFling(boolean isZoom, float vx, float vy, float dx, float dy);

        void onTouchRelease();

        boolean onScroll(float dx, float dy);
    }

    /**
     * rotated tells whether any rotation relative to the map remains.
     */
    public interface RotationListener {
        void onRotationChanged(boolean rotated, float rotation);
    }

    /**
     * Start and end coordinates of one animateTo run; cancelled is set when it is cancelled, so no
     * zoom animation follows.
     */
    public static class AnimationTarget {
        public boolean cancelled;
        public double targetLat;
        public double targetLon;
        public double startLat;
        public double startLon;
    }

    public interface PanListener {
        boolean onPanStart(float totalX, float totalY);

        void onPanMove(float totalX, float totalY);

        boolean onPanEnd(float totalX, float totalY);
    }
}
