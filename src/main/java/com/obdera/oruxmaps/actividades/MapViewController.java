/*
 * Drives one map display. It holds the camera state: the center location, the center pixel in the
 * current level, the level index, the image zoom kept by the active viewport, and the view and map
 * angles. It keeps the tile layer, two alternative viewports and the overlay list consistent with
 * that state. Most moves go through applyPosition, which normalises longitude, may auto-load
 * another map, enforces tracker and area limits, then pushes the offset to overlays and the
 * viewport and refreshes the info fields. Map or level changes are made by switchMap. Animations
 * call back into setZoom, panByPixels and rotateTo, bracketed by beginAnimation and endAnimation.
 */
package com.obdera.oruxmaps.actividades;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MapViewport;
import com.obdera.oruxmaps.misviews.MosaicView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import unnamed.AbstractTrackController;
import unnamed.BottomSheetPanel;
import unnamed.BuildFlags;
import unnamed.CachedLayer;
import unnamed.CoefficientProvider;
import unnamed.CursorTracker;
import unnamed.DataRegistry;
import unnamed.DisplayValues;
import unnamed.EventBus2;
import unnamed.ExtendedMapItem;
import unnamed.Geodesy;
import unnamed.GeomagneticModel;
import unnamed.GeoUtils;
import unnamed.ItemVertex;
import unnamed.MapCandidatesEvent;
import unnamed.MapContext;
import unnamed.MapDatabase;
import unnamed.MapLayer;
import unnamed.MapLayer2;
import unnamed.MapLayerFactory;
import unnamed.MapNameResolver;
import unnamed.MapSource;
import unnamed.MapThemeManager;
import unnamed.OverlaySubscriber;
import unnamed.PrefsHelper;
import unnamed.ServiceState;
import unnamed.StateEvent;
import unnamed.Tile;
import unnamed.TrackLayer;
import unnamed.TrackingService;
import unnamed.ViewUpdateEvent;
import unnamed.Waypoint;

/**
 * Central controller for a single map view.
 *
 * <p>Responsibilities include: camera state (pan, zoom, rotation), map layer management
 * (tile & vector layers), overlay management, coordinate projections, and UI lifecycle
 * (resume/pause).
 *
 * <p>Map coordinate system: the map is arranged as a pyramid of {@link ItemVertex} levels; the
 * camera operates in pixels relative to the map image origin ({@link #mapPixelOffset}).
 */
public class MapViewController implements MapLayer.MapLayerCallback, BottomSheetPanel.MapHost {

    // =========================================================================
    // CONSTANTS
    // =========================================================================

    public static final double LOG_2 = Math.log(2.0);

    /**
     * Indexed as getZoomOffset() + 8, so an offset of 0 selects 1f and valid offsets run from -8
     * to 8 across the 17 entries; for example an offset of 2 selects index 10, which is 1.5f. The
     * selected value is the base scale for adjustZoomLevel, floorZoomStep, ceilZoomStep and the
     * candidate-map event.
     */
    public static final float[] ZOOM_SCALES = {
            0.01f, 0.02f, 0.05f, 0.1f, 0.2f, 0.4f,
            0.6f, 0.8f, 1f, 1.2f, 1.5f, 2f, 3f, 4f, 5f, 7.5f, 10f
    };

    // =========================================================================
    // INTERFACES
    // =========================================================================

    /** Callback invoked when a map event occurs. */
    public interface MapEventListener {
        /**
         * The controller's own implementation is onBusEvent, which ignores the tile and only
         * schedules a repaint on the main thread.
         */
        void onMapEvent(Tile tile);
    }

    /** Callback invoked when the map rotation angle changes. */
    public interface AngleListener {
        /**
         * applyAngle passes rotated as whether viewAngle differs from mapAngle, and degrees as
         * that difference, so listeners see rotation relative to the map, not the absolute view
         * angle.
         */
        void onAngleChanged(boolean rotated, float degrees);
    }

    public interface CompletionCallback {
        /**
         * Called by animateRotateTo when the rotation ends and no zoom animation follows it.
         */
        void onComplete();
    }

    public interface StepCallback {
        /**
         * Invoked by onOffsetAnimationUpdate after every frame's pan has been applied.
         */
        void onStep();
    }

    // =========================================================================
    // STATIC INNER CLASSES
    // =========================================================================

    public static class AnimationState {
        /**
         * Sum of the pan already applied by the offset animation; each frame pans only the
         * difference between its interpolated target and this sum, so rounding in earlier frames
         * is not applied twice.
         */
        public float currentX;
        public float currentY;
        /**
         * Total pan requested for the animation, in screen pixels before rotation and zoom are
         * applied.
         */
        public float targetX;
        public float targetY;
        /**
         * Set by onAnimationCancel so that onAnimationEnd skips the follow-up zoom animation.
         */
        public boolean cancelled;
    }

    // =========================================================================
    // STATIC HELPERS
    // =========================================================================

    /**
     * Computes optimal tile count and grid size for a given tile pixel size, based on available
     * memory. Writes results into {@code out[0]} (total tiles), {@code out[1]} (tile size), {@code
     * out[2]} (grid side).
     */
    public static void computeTileLayout(int tileSize, int[] out) {
        // The tile size is passed through unchanged; the callers read out[1] back as the tile edge
        // in pixels and switchMap rejects a layout whose out[1] is 0.
        out[1] = tileSize;

        // The grid spans twice the view size in tiles plus one, never fewer than 3 per side; with
        // a viewSize of 1000 and 512-pixel tiles this is 2000 / 512 + 1 = 4, so 16 tiles.
        int gridSide = (MosaicView.viewSize * 2) / tileSize + 1;
        gridSide = (gridSide < 3 ? 3 : gridSide);
        int maxTiles = gridSide * gridSide;
        out[2] = gridSide;
        long freeMemory = Aplicacion.instance.getMaxMemory();
        // Tile budget: 10/35 of the app's maximum memory divided by tileSize * tileSize * 4. With
        // 256 MiB and 512-pixel tiles this is 76695844 / 1048576 = 73 tiles, so a 4x4 grid is kept
        // unchanged.
        int maxPreferred = (int) ((freeMemory * 10L / 35L) / ((long) out[1] * out[1] * 4L));

        // Shrink the grid (keeping an odd side) if the tiles would not fit in memory
        if (maxPreferred < maxTiles) {
            gridSide = (int) Math.sqrt(maxPreferred);
            // Adds 1 to an even root and 2 to an odd one, so the side is always odd: a budget of
            // 20 gives root 4 and side 5, a budget of 30 gives root 5 and side 7. The resulting
            // square can exceed the budget, as 25 does for 20.
            gridSide += 1 + ((gridSide + 2) % 2);
            gridSide = gridSide < 3 ? 3 : gridSide;
            out[2] = gridSide;
            maxTiles = gridSide * gridSide;
        }
        // The tile count never exceeds 900, whatever the grid side.
        out[0] = Math.min(maxTiles, 900);
    }

    // Sentinel elevation meaning "unavailable"
    private static final float ELEVATION_UNAVAILABLE = -9999f;

    // =========================================================================
    // INSTANCE FIELDS — DATA FIELDS
    // =========================================================================

    public final float[] zoomLevels = {0.125f, 0.25f, 0.5f, 1f, 2f, 4f, 8f, 16f, 32f};
    /**
     * Highest index of zoomLevels, 8; floorZoomStep scans down from it. Both step methods multiply
     * each entry by the ZOOM_SCALES base, so with base 1 the steps run from 0.125 to 32.
     */
    public final int maxZoomIndex = zoomLevels.length - 1;

    /**
     * Only used here for getHeight in updateElevationField.
     */
    public final Geodesy converter = Geodesy.getInstance();

    /**
     * Geographic center of the view, mutated in place by applyPosition and switchMap;
     * getLastLocation and markDragStart hand out copies rather than this instance.
     */
    public final Location centerLocation = new Location("");
    /**
     * Pixel of the center in the current level's projection. Viewports and overlays receive this
     * array itself, and updateCacheRange and updateBoundingBox derive tile indices and corners
     * from it.
     */
    public final int[] mapPixelOffset = {0, 0};
    public MapSource currentMap; // Layer being displayed
    /**
     * Replaced as a whole by switchMap with the layout computed for a new map, or copied unchanged
     * when only the level of the same map changes.
     */
    public int[] tileSpec = {0, 0, 0}; // totalTiles, tileSize, gridSide
    public boolean preferAlt; // selects the alternate source of a map
    public float viewAngle; // Angle of view
    public float mapAngle; // Angle base of the map
    /**
     * Fractional map-pixel remainders carried between panByPixels calls so that slow drags still
     * add up; endAnimation resets both to 0.
     */
    public float subPixelX;
    public float subPixelY;

    // Control fields
    public boolean destroyed;
    /**
     * True after several candidate maps were posted for the user to choose; selectCandidateMap
     * returns at once until switchMap or clearMapsPending clears it.
     */
    public boolean mapsPending;
    /**
     * True between beginAnimation and endAnimation; applyPosition skips updateBoundingBox while
     * set, and endAnimation runs it once when the flag was set.
     */
    public boolean pendingRedraw;
    /**
     * Index into currentMap.levels; every level-dependent call reads levels[zoomIndex], so it must
     * stay within the array of the current map.
     */
    public int zoomIndex;
    public AngleListener angleListener;
    // true while an animation runs
    public boolean animating;

    // Map autoload modes
    public boolean autoLoadOnTouch;
    /**
     * Set by applyPreferences from app_autoloadmap: mode 1 enables pan loading, mode 2 touch
     * loading, any other value disables both.
     */
    public boolean autoLoadOnPan;
    /**
     * Lets adjustZoomLevel look for other maps when zooming past the finest or coarsest level of
     * the current one.
     */
    public boolean zoomAutoLoad;

    /**
     * Set by setRotationMode only for mode 3; when true, applyPosition shifts viewAngle by every
     * change of mapAngle.
     */
    public boolean rotateWithTrack;

    // Location when a drag started
    public Location dragStartLocation;

    /**
     * Log2 zoom limits taken from the cursor tracker in setCursorTracker; setZoom rejects zooms
     * beyond them only when moving further outward.
     */
    public double minLogZoom, maxLogZoom;
    /**
     * Half of the larger viewport dimension, set in setCursorTracker and used by the
     * limited-tracker edge checks in applyPosition and setZoom.
     */
    public float halfViewSize;

    /**
     * When non-null it can veto positions and zooms and is told about rotation, cursor moves and
     * zoom changes.
     */
    public CursorTracker cursorTracker;

    // =========================================================================
    // INSTANCE FIELDS — REFERENCES TO LARGE OBJECTS
    // =========================================================================

    public final Aplicacion app;
    /**
     * Receives ViewUpdateEvent, Waypoint and MapCandidatesEvent posts; resume subscribes
     * overlayBusListener to StateEvent.TOPIC on it and onPause unsubscribes.
     */
    public final EventBus2 eventBus;

    // Control fields
    public boolean paused;
    /**
     * Governs whether rotatePoint applies viewAngle at all; setRotated forwards changes to the
     * viewport, and switchMap copies it to a newly shown viewport.
     */
    public boolean rotated;
    /**
     * One of the two viewports; switchMap replaces it by the viewport that matches the new map and
     * copies state across.
     */
    public MapViewport activeMapView;
    public final MapViewport secondaryMapView;
    /**
     * Shown for maps that isMapUsable rejects, while secondaryMapView is shown for maps it
     * accepts.
     */
    public final MapViewport primaryMapView;

    // Reusable vector caches for rotatePoint
    public final float[] rotatedBuffer = {0f, 0f};
    // Reusable pixel buffers
    public final int[] tmpPixel = {0, 0};
    /**
     * Scratch output of moveTo's projection; its contents are only valid until the next moveTo.
     */
    public final int[] tilePixel = {0, 0};
    // Multiple maps detection
    public final ArrayList<MapSource> candidateMaps = new ArrayList<>();

    // Scratch buffer for projected coordinates
    public final double[] tmpLatLon = {0d, 0d};

    // =========================================================================
    // INSTANCE FIELDS — INFO AND OVERLAYS
    // =========================================================================

    public float baseMaxZoom = 8;
    /**
     * Upper bound for unforced setZoom: 8 when the finest level of the map is zoom 20 or more,
     * otherwise baseMaxZoom, which applyPreferences sets to 32 or 8 from app_z_ovl.
     */
    public float maxZoom = 8;

    /**
     * Set by findPoiFile after every successful switchMap; null when no file was found.
     */
    public File poiFile;

    /**
     * Shown in the coordinate and altitude fields when no map is loaded or no elevation is
     * available.
     */
    public final String emptyValue = "---";

    /**
     * The app's broadcaster; each update method checks isVisible for its field before computing
     * and calls markDirty afterwards.
     */
    public final DataRegistry infoPanel;
    /**
     * Stored once so that setListener on tile layers always receives the same listener object.
     */
    public final MapEventListener mapEventListener;
    /**
     * Each DataField is bound to one DataRegistry key; the update methods fill its value, suffix
     * and prefix before marking it dirty.
     */
    public final DataRegistry.DataField mapNameField =
            new DataRegistry.DataField(DataRegistry.DataKeys.MAPA);
    public final DataRegistry.DataField zoomField =
            new DataRegistry.DataField(DataRegistry.DataKeys.ZOOM);
    public final DataRegistry.DataField altitudeField =
            new DataRegistry.DataField(DataRegistry.DataKeys.ALTURADEM);

    public final DataRegistry.DataField coordinatesField =
            new DataRegistry.DataField(DataRegistry.DataKeys.COORDENADAS);
    public final DataRegistry.DataField latitudeField =
            new DataRegistry.DataField(DataRegistry.DataKeys.COORDENADAS_LAT);
    public final DataRegistry.DataField longitudeField =
            new DataRegistry.DataField(DataRegistry.DataKeys.COORDENADAS_LON);
    public final DataRegistry.DataField magneticDeclField =
            new DataRegistry.DataField(DataRegistry.DataKeys.DECLINACION_MAGNETICA);
    public final DataRegistry.DataField gridDeclField =
            new DataRegistry.DataField(DataRegistry.DataKeys.DECLINACION_CUADRICULA);
    public final DataRegistry.DataField gridConvergenceField =
            new DataRegistry.DataField(DataRegistry.DataKeys.CONVERGENCIA_CUADRICULA);
    public final DataRegistry.DataField gridDeclUtmField =
            new DataRegistry.DataField(DataRegistry.DataKeys.DECLINACION_CUADRICULA_UTM);
    public final DataRegistry.DataField gridConvergenceUtmField =
            new DataRegistry.DataField(DataRegistry.DataKeys.CONVERGENCIA_CUADRICULA_UTM);
    // Overlays
    public final ArrayList<MapContext> overlays = new ArrayList<>();
    /**
     * Kept as one instance because unsubscribe in onPause must receive the same object that resume
     * subscribed.
     */
    public final OverlaySubscriber overlayBusListener;
    /**
     * Holds ELEVATION_UNAVAILABLE until updateElevationField gets a height for the center.
     */
    public float elevation = ELEVATION_UNAVAILABLE;
    /**
     * When true, resume re-adds every service overlay; resumeOverlays sets it to true after its
     * own pass.
     */
    public boolean overlaysNeedReload; // true when overlays need to reload

    // =========================================================================
    // INSTANCE FIELDS — MAP OBJECTS
    // =========================================================================

    public final double[] boundingBox = {0, 0, 0, 0};
    /**
     * Loaded with an empty key in the constructor; holds the stored map name, level, zoom and E7
     * coordinates for normal and track maps, and is saved on pause, on destroy and before a map
     * switch.
     */
    public final MapNameResolver mapSettings = new MapNameResolver();
    /**
     * Replaced by switchMap and rebuildTileLayer; the outgoing layer is stopped and its listener
     * detached first so it stops driving repaints.
     */
    public MapLayer2 tileLayer; // Active map layer (tiles or vector)
    /**
     * Resolved from the settings once the app is started; switchMap sets it to the map being left,
     * and openLastMap switches back to it.
     */
    public MapSource homeMap;

    public MapViewController(
            MapViewport primaryView, MapViewport secondaryView, boolean overlaysNeedReload) {
        this.app = Aplicacion.instance;
        this.infoPanel = app.broadcaster;
        this.eventBus = app.progressNotifier;
        // Method references create a new object each time they are evaluated, so both listeners
        // are created once here and reused by subscribe, unsubscribe and setListener.
        this.mapEventListener = this::onBusEvent;
        this.overlayBusListener = this::onOverlayEvent;
        // Active and primary viewports start as the same view; switchMap may move activeMapView to
        // the secondary one.
        this.activeMapView = primaryView;
        this.secondaryMapView = secondaryView;
        this.primaryMapView = primaryView;
        mapSettings.load("");
        // Left null before the app is started; applyPreferences and openLastMap resolve it again
        // later.
        homeMap = Aplicacion.instance.isStarted() ? mapSettings.resolve("") : null;
        this.overlaysNeedReload = overlaysNeedReload;
    }

    /**
     * Common sink for pans and jumps: it may refuse the position, switch map, or commit offset,
     * center and angle and then refresh overlays, view and info fields. Callers must pass a pixel
     * and coordinates that describe the same point in the current level.
     */
    private void applyPosition(int px, int py, double lat, double lon) {

        // limit coordinates
        lon = lon % 360;
        // Java's % keeps the sign, so this folds the remainder into -180..180: 370 becomes 10, and
        // -190 stays -190 after % and then becomes 170.
        if (lon > 180) {
            lon = lon - 360;
        } else if (lon < -180) {
            lon = lon + 360;
        }

        // In touch mode a different nearest map at this point is opened at its finest level with
        // the stored zoom and centered on the point; the method returns because switchMap has
        // already set the new position.
        if (autoLoadOnTouch && !(currentMap instanceof TrackLayer)) {
            MapSource m = app.dataStore.findClosestItem(lon, lat);
            if (m != null && m != currentMap) {
                Location loc = toLocation(lat, lon);
                switchMap(
                        m,
                        m.levels.length - 1,
                        mapSettings.mapZoom,
                        true,
                        false,
                        loc);
                return;
            }
        }
        // Positions outside the build's allowed area are ignored without moving the view.
        if (BuildFlags.restrictedArea && !isInsideBounds(lat, lon)) {
            return;
        }

        // Any tracker veto leaves the position unchanged and skips all updates below.
        if (cursorTracker != null) {
            if (cursorTracker.isLimited()) {
                // With a limited tracker, a move is refused when the top edge of the level would
                // come within half a view of the center and the move goes further up. For example,
                // at image zoom 2 with halfViewSize 540, a target py of 200 gives 400 - 540 < 0,
                // refused if py is above the current offset.
                if (py * activeMapView.getImageZoom() - halfViewSize < 0
                        && py < this.mapPixelOffset[1]) return;
                // Same test against the bottom edge, using the level's pixelLimit, for moves that
                // go further down.
                if ((currentMap.levels[zoomIndex].pixelLimit - py) * activeMapView.getImageZoom()
                                - halfViewSize
                                < 0
                        && py > this.mapPixelOffset[1]) return;
            }
            if (!cursorTracker.contains(lat, lon, zoomIndex, currentMap.levels[zoomIndex])) {
                return;
            }
        }

        // position will be established
        centerLocation.setLatitude(lat);
        centerLocation.setLongitude(lon);
        mapPixelOffset[0] = px;
        mapPixelOffset[1] = py;
        float prevAngle = mapAngle;
        // The map angle is recomputed from the level at every committed position. With
        // rotateWithTrack the view angle moves by the same change, so the rotation relative to the
        // map is kept: a map angle going from 2 to 3 turns a view angle of 10 into 11.
        mapAngle = currentMap.levels[zoomIndex].computeAngle(px, py, lat, lon);
        if (rotateWithTrack && prevAngle != mapAngle) {
            viewAngle = viewAngle - prevAngle + mapAngle;
            applyAngle(viewAngle);
            notifyRotation(viewAngle);
        }
        // In pan mode, leaving the current level's coverage (with the configured margins) triggers
        // autoLoadMapAt at the new center.
        if (autoLoadOnPan) {
            if (!currentMap
                    .levels[zoomIndex]
                    .isInside(
                            lat,
                            lon,
                            app.config.coverageMarginX,
                            app.config.coverageMarginY)) // no estamos en una zona pre-cargada
            autoLoadMapAt(lat, lon);
        }
        // calculate positions in all tracks and overlays
        for (Iterator iterator = overlays.iterator(); iterator.hasNext(); ) {
            // Overlays get the new center, offset and map angle before the viewport scrolls, so
            // the next draw uses consistent positions.
            MapContext mo = (MapContext) iterator.next();
            mo.setXYMap(centerLocation, mapPixelOffset, mapAngle);
        }
        // scrollBy receives the absolute offset of the center, not a delta.
        activeMapView.scrollBy(mapPixelOffset[0], mapPixelOffset[1]);
        if (!paused) activeMapView.postInvalidate();
        // Also posts the new center as a Waypoint on the event bus.
        updateAllInfo();
        // During an animation the bounding box is left alone; endAnimation recomputes it once the
        // animation finishes.
        if (!pendingRedraw) updateBoundingBox(false);
    }

    /**
     * Only the tracker is told here; the viewport angle is set separately by applyAngle.
     */
    private void notifyRotation(float angle) {
        if (cursorTracker != null) cursorTracker.onRotate(angle);
    }

    // =========================================================================
    // PROJECTED COORDINATES
    // =========================================================================

    private void updateTracker() {
        // The tracker gets a continuous log2 zoom: the level zoom plus log2 of the image zoom, so
        // level 15 at image zoom 2 reports 16.
        if (cursorTracker != null) {
            double logZoom = currentMap.levels[zoomIndex].zoom + Math.log(activeMapView.getImageZoom()) / LOG_2;
            cursorTracker.update(centerLocation.getLatitude(), centerLocation.getLongitude(), logZoom, viewAngle, zoomIndex, currentMap.levels[zoomIndex]);
        }
    }

    public static Location getCenterLocation(MapViewController controller) {
        // Static accessors used by the anonymous animator listeners.
        return controller.centerLocation;
    }

    public static boolean isPaused(MapViewController controller) {
        return controller.paused;
    }

    private boolean isMapUsable(MapSource map) {
        // Decides which source flag of the map counts, depending on preferAlt; switchMap also uses
        // the result to pick the secondary viewport for accepted maps.
        return preferAlt ? map.usesAltSource() : map.usesDefaultSource();
    }

    public static void setAnimating(MapViewController controller, boolean animating) {
        controller.animating = animating;
    }

    private void repaintIfVisible() {
        // Repaints are dropped while paused or after onDestroy.
        if (!paused && !destroyed) {
            activeMapView.postInvalidate();
        }
    }

    private void onBusEvent(Tile tile) {
        // Tile events can arrive from other threads, so the repaint is posted to the main thread.
        app.runOnMainThread(this::repaintIfVisible);
    }

    /**
     * Animator frames call this first. When the controller is paused it restores filtering, ends
     * the animation state and cancels the animator, and the frame is skipped.
     */
    private boolean checkAnimationCancel(ValueAnimator animator) {
        if (paused) {
            setFiltering(true);
            endAnimation();
            animator.cancel();
            return false;
        }
        return true;
    }

    private boolean isInsideBounds(double lat, double lon) {
        // Always true when the build is not area-restricted. Otherwise the bounds are strict, read
        // as areaBounds[0] < lat < areaBounds[1] and areaBounds[2] < lon < areaBounds[3].
        return !BuildFlags.restrictedArea
                || (lat < BuildFlags.areaBounds[1]
                && lat > BuildFlags.areaBounds[0]
                && lon < BuildFlags.areaBounds[3]
                && lon > BuildFlags.areaBounds[2]);
    }

    /**
     * Checks the current zoom level and adjusts it if it has been exceeded. May perform map
     * switching to a higher or lower resolution
     */
    public void adjustZoomLevel() {
        boolean forceBest = false;
        int i;
        // Thresholds relative to the base scale: the level gets finer when the image zoom exceeds
        // 1.5 times the base, coarser when it drops below 0.75 times. With offset 0 the base is 1,
        // so switching starts above 1.5 or below 0.75.
        float prevZoom, imageZoom = activeMapView.getImageZoom(),
                thisZoomLevel = ZOOM_SCALES[getZoomOffset() + 8];
        if (imageZoom > (thisZoomLevel * 1.5f)) {
            if (zoomIndex < currentMap.levels.length - 1) {
                int best = zoomIndex;
                i = zoomIndex + 1;
                // calculate the resolution that best suits this zoom
                prevZoom = imageZoom;
                float levelZoom = thisZoomLevel;
                // Each finer level divides the image zoom by 2 to the power of the level-zoom
                // step, and the walk continues while the divided zoom is closer to the base as a
                // ratio. From zoom 3 with base 1 and single steps: 1.5 (ratio 1.5 < 3) is taken,
                // 0.75 (ratio 1.33 < 1.5) is taken, 0.375 (ratio 2.67) stops the walk.
                while (i < currentMap.levels.length) {
                    float level_diff =
                            (1 << (currentMap.levels[i].zoom - currentMap.levels[i - 1].zoom));
                    levelZoom = (prevZoom) / level_diff;
                    float prevRatio =
                            (levelZoom) >= thisZoomLevel
                                    ? (levelZoom) / thisZoomLevel
                                    : thisZoomLevel / (levelZoom);
                    float thisRatio =
                            (prevZoom) >= thisZoomLevel
                                    ? (prevZoom) / thisZoomLevel
                                    : thisZoomLevel / (prevZoom);
                    if (prevRatio < thisRatio) {
                        best = i;
                        prevZoom = levelZoom;
                        i++;
                        continue;
                    }
                    // If the last accepted zoom is still above 7, the next level is taken anyway
                    // and its zoom raised to at least 0.5; forceBest then makes switchMap use that
                    // zoom instead of recomputing it.
                    if (prevZoom > 7.0) {
                        if (levelZoom < 0.5f) {
                            levelZoom = 0.5f;
                            forceBest = true;
                        }
                        best = i;
                    }
                    break;
                }
                // For the same map with a tile layer and forceBest false, switchMap recomputes the
                // image zoom from the level difference, so the zoom passed here does not matter in
                // that case.
                if (best != zoomIndex) {
                    // only change if the new level covers the center
                    if (currentMap
                            .levels[best]
                            .isInside(
                                    centerLocation.getLatitude(),
                                    centerLocation.getLongitude(),
                                    app.config.coverageMarginX,
                                    app.config.coverageMarginY)) {
                        switchMap(
                                currentMap,
                                best,
                                levelZoom,
                                true,
                                forceBest,
                                centerLocation);
                        updateZoomField();
                        return;
                    }
                }
            } else if (!(currentMap instanceof TrackLayer) && zoomAutoLoad) // el mapa está al zoom más alto
            {
                // la siguiente llamada establecerá internamente que hay maps pending
                candidateMaps.clear();
                // At the finest level with zoom auto-load on, maps covering the center are
                // gathered and selectCandidateMap picks one at one zoom step finer, or posts them
                // for the user when several match.
                app.dataStore.collectAbove(
                        candidateMaps, centerLocation.getLongitude(), centerLocation.getLatitude(), currentMap);
                if (!candidateMaps.isEmpty()) {
                    selectCandidateMap(
                            candidateMaps, currentMap.levels[zoomIndex].zoom + 1);
                    updateZoomField();
                    return;
                }
            }
        } else if (imageZoom < (thisZoomLevel * .75f)) {
            if (zoomIndex > 0) {
                int best = zoomIndex;
                i = zoomIndex - 1;
                prevZoom = imageZoom;
                // calculate the resolution that best suits this zoom
                while (i >= 0) {
                    // For a coarser level, lZoom is 1 / 2^step (0.5 for one step) and derivedZoom
                    // multiplies the image zoom by 2^step. The comparison is against 1: from 0.3
                    // the walk takes 0.6 (0.7 > 0.2), then 1.2 (0.4 > 0.1), and stops at 2.4 (0.2
                    // < 0.7).
                    float lZoom =
                            (1.0f / (1 << -(currentMap.levels[i].zoom - currentMap.levels[i + 1].zoom)));
                    // required because if is < 1 zoom, diff will be negative
                    float derivedZoom = prevZoom / (lZoom);
                    thisZoomLevel = derivedZoom;
                    float prevBest = Math.abs(1.0f - prevZoom);
                    float currBest = Math.abs(prevZoom - lZoom);
                    if (prevBest > currBest) {
                        best = i;
                        prevZoom = derivedZoom;
                        i--;
                        continue;
                    }
                    // If the last accepted zoom is still below 0.4, the next coarser level is
                    // taken and its zoom capped at 8, with forceBest set.
                    if (prevZoom < 0.4f) {
                        if (derivedZoom > 8f) {
                            thisZoomLevel = 8f;
                            forceBest = true;
                        }
                        best = i;
                    }
                    break;
                }
                if (best != zoomIndex) {
                    // only change if the new level covers the center
                    if (currentMap
                            .levels[best]
                            .isInside(
                                    centerLocation.getLatitude(),
                                    centerLocation.getLongitude(),
                                    app.config.coverageMarginX,
                                    app.config.coverageMarginY)) {
                        switchMap(
                                currentMap,
                                best,
                                thisZoomLevel,
                                true,
                                forceBest,
                                centerLocation);
                        updateZoomField();
                        return;
                    }
                }
            } else if (!(currentMap instanceof TrackLayer) && zoomAutoLoad) // el mapa está al zoom más bajo
            {
                // la siguiente llamada establecerá internamente que hay maps pending
                candidateMaps.clear();
                // Mirror of the finer case: maps covering the center below this map are gathered
                // and offered one zoom step coarser.
                app.dataStore.collectBelow(
                        candidateMaps, centerLocation.getLongitude(), centerLocation.getLatitude(), currentMap);
                if (!candidateMaps.isEmpty()) {
                    selectCandidateMap(
                            candidateMaps, currentMap.levels[zoomIndex].zoom - 1);
                    updateZoomField();
                    return;
                }
            }
        }

        // Reached when no level or map changed; with the config flag set and the view at the
        // finest level, overlays are told the current image zoom.
        if (Aplicacion.instance.config.zoomOverlaysOnLastLevel
                && zoomIndex == currentMap.levels.length - 1) // to available zoom
            for (MapContext mo : overlays) mo.setZoomLevel(imageZoom, true);
        eventBus.post(new ViewUpdateEvent(false));
        updateZoomField();
    }

    /** Move the map to the indicated position by changing current pixel offset. */
    public void moveTo(double lat, double lon) {
        if (currentMap != null && !destroyed) {
            // Ends any running animation state first, resetting pendingRedraw and the sub-pixel
            // carries before the jump.
            setFiltering(true);
            endAnimation();
            // The coordinates are projected into the current level; applyPosition may still refuse
            // or redirect the move.
            currentMap.levels[zoomIndex].getProjection().getTransformedInts(lat, lon, tilePixel);
            applyPosition(tilePixel[0], tilePixel[1], lat, lon);
        }
    }

    /**
     * Applies the displacement dragged since {@link #markDragStart()} as an offset of the current
     * map, stores it and recenters.
     */
    @Override
    public boolean isFollowing() {
        // Returns false when markDragStart was not called. After a successful pass the drag start
        // is cleared, so a second call without a new drag does nothing.
        if (dragStartLocation == null) return false;
        // Differences are drag start minus current center, so the moveTo below lands on the
        // drag-start coordinates while every level's calibration is shifted by the same amount.
        double difLat = -centerLocation.getLatitude() + dragStartLocation.getLatitude();
        double difLon = -centerLocation.getLongitude() + dragStartLocation.getLongitude();
        if (currentMap != null) {
            for (ItemVertex level : currentMap.levels) {
                level.shiftBy(difLat, difLon);
            }
            currentMap.setOffset(new double[]{difLat, difLon});
            currentMap.setDirty(true);
            MapDatabase db = MapDatabase.getInstance();
            try {
                // The offset is also written to the map database under the map's path; on failure
                // only a log line is written, the in-memory shift stays and finally still closes
                // the database.
                db.open();
                db.updateOffset(
                        currentMap.getPath(),
                        difLat,
                        difLon,
                        currentMap.preferredZoom);
            } catch (Exception ex2) {
                Log.e("OruxMaps:", "error leyendo getMapasRaiz db.sqlite");
            } finally {
                db.close();
            }
        }
        // Overlays are given the map again because the level calibration they project with has
        // just changed.
        for (MapContext mo : overlays) mo.setMap(currentMap, zoomIndex);
        moveTo(
                centerLocation.getLatitude() + difLat,
                centerLocation.getLongitude() + difLon);
        dragStartLocation = null;
        return true;
    }

    public void panByPixels(float pixelX, float pixelY) {
        if (currentMap != null && !destroyed) {

            // The screen delta is turned by the view angle and divided by the image zoom to get
            // map pixels. At zoom 2, a 5-pixel drag is 2.5, so 2 is applied and 0.5 carried; the
            // next 5-pixel drag gives 3.0 and clears the carry. Negative values truncate toward
            // zero, so -2.5 moves -2 and carries -0.5.
            float[] rotatedDelta = rotatePoint(pixelX, pixelY, viewAngle);
            float zoom = activeMapView.getImageZoom();
            float exactX = rotatedDelta[0] / zoom + subPixelX;
            float exactY = rotatedDelta[1] / zoom + subPixelY;
            int deltaX = (int) exactX;
            int deltaY = (int) exactY;

            subPixelX = exactX - deltaX;
            subPixelY = exactY - deltaY;
            int newX = mapPixelOffset[0] + deltaX;
            int newY = mapPixelOffset[1] + deltaY;

            // The new pixel is projected back to coordinates so that applyPosition receives a
            // consistent pair.
            currentMap.levels[zoomIndex].getProjection().getDoubleArray(newX, newY, tmpLatLon);
            applyPosition(newX, newY, tmpLatLon[0], tmpLatLon[1]);
        }
    }

    @Override
    public CoefficientProvider getMapOverlay() {
        // Null when no map is loaded; getViewBounds and getProjection rely on that to detect an
        // empty view.
        return currentMap != null ? currentMap.levels[zoomIndex].getProjection() : null;
    }

    public void resumeOverlays() {
        // Adds every service overlay now only when the flag is false, then sets it so the next
        // resume re-adds them.
        if (!overlaysNeedReload) addAllOverlays();
        overlaysNeedReload = true;
    }

    /** Centers the map on the center of the current level */
    public void recenterOnCurrent() {
        if (currentMap != null && !destroyed) {
            double[] center = currentMap.levels[zoomIndex].getCenter();
            // Centers on the current level's own center through moveTo, so the usual limits and
            // auto-loading still apply.
            moveTo(center[0], center[1]);
        }
    }

    public final void addAllOverlays() {
        // Each registered tracking service's map context is added; addItem ignores contexts that
        // are already present.
        SparseArray activeServices = this.app.serviceRegistry.getServices();
        for (int i = 0, size = activeServices.size(); i < size; i++) {
            MapContext mc = ((AbstractTrackController) activeServices.valueAt(i)).getMapContext();
            if (mc != null) {
                addItem(mc);
            }
        }
    }

    public void onPause() {
        paused = true;
        activeMapView.setPaused(true);
        // Overlay service events are not handled while paused; resume subscribes again.
        eventBus.unsubscribe(StateEvent.TOPIC, overlayBusListener);
        // The current map is saved with homeMap as its companion, so openLastMap can still return
        // to the earlier map after a restart.
        if (currentMap != null)
            mapSettings
                    .save(
                            currentMap,
                            homeMap,
                            centerLocation,
                            zoomIndex,
                            activeMapView.getImageZoom(),
                            "");
        // resume later calls open on this layer again.
        if (tileLayer != null) tileLayer.release();
    }

    /** Calculates the absolute pixel corresponding to a relative pixel x,y seen by the user. */
    @Override
    public int[] projectPoints(int relX, int relY, int[] out) {

        // Converts a touch on the view into a level pixel: offset from the view center (vertically
        // also from the cursor position), divided by zoom, turned by viewAngle and added to the
        // center pixel. With width 1000, relX 700 and zoom 2 the x offset is 100 map pixels.
        int viewW = activeMapView.getWidth();
        int viewH = activeMapView.getHeight();
        float zoom = activeMapView.getImageZoom();

        float offX = (relX - viewW / 2.0f) / zoom;
        float offY = (relY - viewH / 2.0f - activeMapView.getPixelsMapCursorToViewCenter()) / zoom;
        float[] rotated = rotatePoint(offX, offY, viewAngle);

        // With a null out the shared tmpPixel is returned, and the next such call overwrites it.
        if (out == null) {
            tmpPixel[0] = mapPixelOffset[0] + (int) rotated[0];
            tmpPixel[1] = mapPixelOffset[1] + (int) rotated[1];
            return tmpPixel;
        }

        out[0] = mapPixelOffset[0] + (int) rotated[0];
        out[1] = mapPixelOffset[1] + (int) rotated[1];
        return out;
    }

    public void redrawView() {
        activeMapView.computeLayout();
    }

    @Override
    public float getZoom() {
        // Returns viewAngle minus mapAngle, the same difference that hasRotation compares against
        // zero.
        return viewAngle - mapAngle;
    }

    public void rebuildTileLayer() {
        if (currentMap != null) {
            if (tileLayer != null) {
                // The old layer is stopped and loses its listener before a new one is built, so it
                // no longer triggers repaints.
                tileLayer.stop();
                tileLayer.setListener(null);
            }
            MapLayer2 newLayer = MapLayerFactory.createLayer(currentMap, false, preferAlt);
            // If the new layer reports that it is not loading, the default map is opened instead
            // and the stopped layer stays referenced until switchMap replaces it.
            if (!newLayer.isLoading()) openDefaultMap();
            else {
                newLayer.setZoom(tileSpec[0]);
                newLayer.setListener(mapEventListener);
                tileLayer = newLayer;
                // The viewport receives the last tile indices (count minus one) and the layout
                // computed for the current map.
                activeMapView.loadMap(
                        newLayer,
                        currentMap.levels[zoomIndex].zoom,
                        currentMap.levels[zoomIndex].tilesX - 1,
                        currentMap.levels[zoomIndex].tilesY - 1,
                        mapPixelOffset,
                        tileSpec[0],
                        tileSpec[1],
                        tileSpec[2],
                        currentMap.gridVisible);
            }
        }
    }

    @Override
    public void markDragStart() {
        // A copy is taken because centerLocation is mutated in place by every later move.
        dragStartLocation = new Location(centerLocation);
    }

    public void updateCacheRange() {
        if (tileLayer instanceof CachedLayer) {
            // Tile indices of the center, clamped at 0: an offset of 1300 with 512-pixel tiles is
            // tile 2. tileSpec[1] is nonzero for any map that switchMap accepted.
            int px = Math.max(0, mapPixelOffset[0] / tileSpec[1]);
            int py = Math.max(0, mapPixelOffset[1] / tileSpec[1]);
            ((CachedLayer) tileLayer)
                    .loadRegion(
                            currentMap.getTileSource(), px, py, currentMap.levels[zoomIndex].zoom, 5);
        }
    }

    @Override
    public void invalidateMap() {
        // Skipped while paused; invalidateView repaints regardless.
        if (!paused) activeMapView.postInvalidate();
    }

    public void refreshOverlays() {
        for (MapContext aPintable : overlays) {
            aPintable.redraw();
        }
    }

    @Override
    public MapSource getRecorder() {
        // Returns the map currently shown, or null.
        return currentMap;
    }

    public void stopTileLoading() {
        if (tileLayer != null) tileLayer.reset();
    }

    public void clearMapView() {
        activeMapView.clearOverlays();
    }

    public void applyPreferences(SharedPreferences prefs) {
        // All five angle fields share the configured angle unit as suffix.
        magneticDeclField.suffix =
                gridDeclField.suffix =
                        gridConvergenceField.suffix =
                                gridDeclUtmField.suffix =
                                        gridConvergenceUtmField.suffix = Aplicacion.instance.config.angleUnit;
        baseMaxZoom = prefs.getBoolean("app_z_ovl", false) ? 32 : 8;
        // Maps whose finest level reaches zoom 20 are capped at image zoom 8 regardless of the
        // preference.
        maxZoom =
                (currentMap != null
                                && currentMap.levels[currentMap.levels.length - 1].zoom >= 20)
                        ? 8
                        : baseMaxZoom;
        int autoLoadMode = PrefsHelper.getInt(prefs, "app_autoloadmap", 1);
        zoomAutoLoad = prefs.getBoolean("app_zoomautoload", true);
        // Mode 1 loads maps when panning leaves coverage, mode 2 when a touch lands on another
        // map, and every other value disables both.
        switch (autoLoadMode) {
            case 1:
                autoLoadOnTouch = false;
                autoLoadOnPan = true;
                break;
            case 2:
                autoLoadOnTouch = true;
                autoLoadOnPan = false;
                break;
            default:
                autoLoadOnPan = autoLoadOnTouch = false;
                break;
        }
        for (MapContext layer : overlays) {
            layer.refresh();
        }
        // Retries resolving the home map, which the constructor leaves null before the app is
        // started.
        if (homeMap == null)
            homeMap = Aplicacion.instance.isStarted() ? mapSettings.resolve("") : null;
    }

    public double[] getViewBounds() {
        double[] bounds = new double[4];
        // The array stays all zeros when no map is loaded.
        CoefficientProvider proj = getMapOverlay();
        if (proj != null) {
            Rect vp = activeMapView.getViewPortZoom();
            // The first projection uses the viewport's left and top, the second its right and
            // bottom. The first result fills indices 1 and 2, the second indices 0 and 3, and the
            // second call reuses the first result array.
            int right = vp.left;
            int bottom = vp.right;
            int left = vp.top;
            int top = vp.bottom;
            double[] tl = proj.getDoubleArray(right, left, new double[2]);
            bounds[1] = tl[0];
            bounds[2] = tl[1];
            double[] br = proj.getDoubleArray(bottom, top, tl);
            bounds[0] = br[0];
            bounds[3] = br[1];
        }
        return bounds;
    }

    public void resume() {
        paused = false;
        activeMapView.setPaused(false);
        // Re-subscribes the same listener instance that onPause removed.
        eventBus.subscribe(StateEvent.TOPIC, overlayBusListener);
        if (overlaysNeedReload) addAllOverlays();
        // The tile layer is reopened and the viewport reset and scrolled back to the stored
        // offset, because onPause released the layer.
        if (currentMap != null && tileLayer != null) {
            tileLayer.open();
            tileLayer.setListener(mapEventListener);
            pendingRedraw = false;
            activeMapView.reset();
            activeMapView.setFiltering(true);
            activeMapView.redrawTiles();
            activeMapView.scrollBy(mapPixelOffset[0], mapPixelOffset[1]);
            activeMapView.postInvalidate();
        }
    }

    public View asView() {
        // The cast assumes the active viewport is an Android View, which switchMap also assumes
        // when it reads its visibility.
        return (View) activeMapView;
    }

    @Override
    public void discardDragOffset() {
        // Reverts the map's stored offset, re-binds overlays and re-projects the unchanged center,
        // so the pixel offset matches the restored calibration.
        currentMap.restoreOffset();
        for (MapContext mo : overlays) mo.setMap(currentMap, zoomIndex);
        moveTo(
                centerLocation.getLatitude(),
                centerLocation.getLongitude());
        dragStartLocation = null;
    }

    public final void updateInfoFields() {
        // Declination and the two convergences start as NaN and are computed at most once per
        // call; later visible fields reuse whatever an earlier one already calculated.
        float bestDecl = Float.NaN;
        // Coordinate format 6 makes grid convergence use the default CRS instead of the current
        // level's source projection.
        boolean useWGS84 = app.config.coordinateFormat == 6;
        // calculate UTM convergence and declination
        float cu = Float.NaN;
        if (infoPanel.isVisible(gridConvergenceUtmField.active)) {
            // convergence
            cu =
                    GeoUtils.projectedValue(
                            MapSource.getDefaultProjection(),
                            centerLocation.getLatitude(),
                            centerLocation.getLongitude());
            DisplayValues.format(
                    gridConvergenceUtmField,
                    cu * Aplicacion.instance.config.angleFactor,
                    "%,.2f");
            infoPanel.markDirty(gridConvergenceUtmField);
        }
        // calculate convergence using selected mapsource
        float cg = Float.NaN;
        if (infoPanel.isVisible(gridConvergenceField.active)) {
            cg =
                    GeoUtils.projectedValue(
                            (useWGS84)
                                    ? MapSource.getDefaultCrs()
                                    : currentMap.levels[zoomIndex].getProjection().getSource(),
                            centerLocation.getLatitude(),
                            centerLocation.getLongitude());
            DisplayValues.format(
                    gridConvergenceField,
                    cg * Aplicacion.instance.config.angleFactor,
                    "%,.2f");
            infoPanel.markDirty(gridConvergenceField);
        }
        // calculate declination
        if (infoPanel.isVisible(gridDeclField.active)) {
            GeomagneticModel model = GeomagneticModel.getInstance();
            // The geomagnetic model is evaluated at the center and altitude for the current date;
            // grid declination is this value minus the grid convergence, so 1.5 and 0.4 give 1.1
            // before angleFactor.
            bestDecl =
                    (float) (model
                            .calculate(
                                    centerLocation.getLatitude(),
                                    centerLocation.getLongitude(),
                                    centerLocation.getAltitude(),
                                    new Date())
                            .declination);
            if (Float.isNaN(cg)) {
                cg =
                        GeoUtils.projectedValue(
                                (useWGS84)
                                        ? MapSource.getDefaultCrs()
                                        : currentMap.levels[zoomIndex].getProjection().getSource(),
                                centerLocation.getLatitude(),
                                centerLocation.getLongitude());
            }
            DisplayValues.format(
                    gridDeclField,
                    (bestDecl - cg) * Aplicacion.instance.config.angleFactor,
                    "%,.2f");
            infoPanel.markDirty(gridDeclField);
        }
        // declination utm
        if (infoPanel.isVisible(gridDeclUtmField.active)) {
            // UTM grid declination is magnetic declination minus the convergence of the default
            // projection.
            if (Float.isNaN(bestDecl)) {
                GeomagneticModel model = GeomagneticModel.getInstance();
                bestDecl =
                        (float) (model
                                .calculate(
                                        centerLocation.getLatitude(),
                                        centerLocation.getLongitude(),
                                        centerLocation.getAltitude(),
                                        new Date())
                                .declination);
            }
            if (Float.isNaN(cu)) {
                cu =
                        GeoUtils.projectedValue(
                                MapSource.getDefaultProjection(),
                                centerLocation.getLatitude(),
                                centerLocation.getLongitude());
            }
            DisplayValues.format(
                    gridDeclUtmField,
                    (bestDecl - cu) * Aplicacion.instance.config.angleFactor,
                    "%,.2f");
            infoPanel.markDirty(gridDeclUtmField);
        }
        // magnetic decl
        if (infoPanel.isVisible(magneticDeclField.active)) {
            if (Float.isNaN(bestDecl)) {
                GeomagneticModel model = GeomagneticModel.getInstance();
                bestDecl =
                        (float) (model
                                .calculate(
                                        centerLocation.getLatitude(),
                                        centerLocation.getLongitude(),
                                        centerLocation.getAltitude(),
                                        new Date())
                                .declination);
            }
            DisplayValues.format(
                    magneticDeclField,
                    bestDecl * Aplicacion.instance.config.angleFactor,
                    "%,.2f");
            infoPanel.markDirty(magneticDeclField);
        }
        // calculate longitude/latitude

        if (infoPanel.isVisible(coordinatesField.active)
                || infoPanel.isVisible(latitudeField.active)
                || infoPanel.isVisible(longitudeField.active)) {
            // getLabels returns latitude, longitude and the combined text at indices 0, 1 and 2;
            // all three fields are marked dirty together.
            if (currentMap == null) {
                coordinatesField.value = emptyValue;
                latitudeField.value = emptyValue;
                longitudeField.value = emptyValue;
            } else {
                String[] aux =
                        currentMap.getLabels(
                                app.config.coordinateFormat,
                                centerLocation,
                                zoomIndex);
                coordinatesField.value = aux[2];
                latitudeField.value = aux[0];
                longitudeField.value = aux[1];
            }
            infoPanel.markDirtyAll(
                    coordinatesField, latitudeField, longitudeField);
        }
    }

    @Override
    public void setCursorTracker(CursorTracker tracker) {
        // Passing null removes the tracker; updateTracker then does nothing.
        this.cursorTracker = tracker;
        if (tracker != null) {
            // minLogZoom is log2 of the larger view side over the tracker scale times the
            // configured scale factor, raised to the tracker's own minimum if lower. A side of
            // 1024 with scale times factor 1 gives 10.
            float winWidth = Math.max(activeMapView.getHeight(), activeMapView.getWidth());
            halfViewSize = winWidth / 2;
            minLogZoom =
                    Math.log(winWidth / (tracker.getScale() * app.config.scaleFactor)) / LOG_2;
            if (minLogZoom < tracker.getMinLogZoom()) minLogZoom = tracker.getMinLogZoom();
            maxLogZoom = tracker.getMaxLogZoom();
        }
        updateTracker();
    }

    public final void updateElevationField() {
        if (infoPanel.isVisible(altitudeField.active)) {
            // With no map the field shows the empty marker and elevation goes back to the
            // sentinel.
            if (currentMap == null) {
                altitudeField.value = emptyValue;
                elevation = ELEVATION_UNAVAILABLE;
                return;
            }
            elevation =
                    converter
                            .getHeight(
                                    centerLocation.getLatitude(),
                                    centerLocation.getLongitude());
            // Heights at or below the sentinel display the empty marker; others are scaled by
            // altitudeFactor and shown without decimals.
            if (elevation > ELEVATION_UNAVAILABLE) {
                altitudeField.value =
                        String.format(
                                Aplicacion.systemLocale,
                                "%,.0f",
                                app.config.altitudeFactor * elevation);
            } else {
                altitudeField.value = emptyValue;
            }
            altitudeField.suffix = app.config.altitudeUnit;
            infoPanel.markDirty(altitudeField);
        }
    }

    /** Creates a location at the given coordinates. */
    public final Location toLocation(double lat, double lon) {
        // Returns a new Location with only latitude and longitude set.
        Location auxLoc = new Location("");
        auxLoc.setLatitude(lat);
        auxLoc.setLongitude(lon);
        return auxLoc;
    }

    public void setFiltering(boolean filtering) {
        activeMapView.setFiltering(filtering);
    }

    public MapLayer2 getTileLayer() {
        return tileLayer;
    }

    public void updateAllInfo() {
        // Also posts the center as a Waypoint, after the fields are refreshed.
        updateInfoFields();
        updateElevationField();
        eventBus.post(
                new Waypoint(centerLocation.getLatitude(), centerLocation.getLongitude()));
    }

    public float getMapAngle() {
        return this.mapAngle;
    }

    public void setRotationMode(int mode) {
        // Only mode 3 enables rotation that follows the map angle; any other mode disables it.
        this.rotateWithTrack = mode == 3;
    }

    public final void updateMapNameField() {
        if (currentMap != null) {
            // Names of 10 or more characters keep their first 9 and get "..", so ABCDEFGHIJKL
            // becomes ABCDEFGHI..; with no map or no name the field keeps its value but is still
            // marked dirty.
            if (currentMap.getName() != null)
                if (currentMap.getName().length() < 10)
                    mapNameField.value = currentMap.getName();
                else mapNameField.value = currentMap.getName().substring(0, 9) + "..";
        }
        infoPanel.markDirty(mapNameField);
    }

    public File getPoiFile() {
        return poiFile;
    }

    public void rotateTo(float angle) {
        // The angle is relative to the map, so rotateTo(0) lines the view up with the map's own
        // angle.
        viewAngle = mapAngle + angle;
        applyAngle(viewAngle);
        notifyRotation(viewAngle);
        if (!paused) activeMapView.postInvalidate();
    }

    public int getZoomOffset() {
        // The map's preferredZoom wins unless it is 0, in which case the configured default offset
        // is used; the result indexes ZOOM_SCALES with +8.
        int preferredZoom = 0;
        if (currentMap != null) preferredZoom = currentMap.preferredZoom;
        if (preferredZoom == 0) preferredZoom = app.config.defaultZoomOffset;
        return preferredZoom;
    }

    public void refreshInfo() {
        // Refreshes every info field without posting a Waypoint, unlike updateAllInfo.
        updateZoomField();
        updateMapNameField();
        updateElevationField();
        updateInfoFields();
    }

    public MapContext.OverlayListener createPosition(int px, int py, double lat, double lon) {
        // Bundles the point with the current image zoom, view angle and the level's scale there;
        // requires a loaded map.
        return new MapContext.OverlayListener(
                px,
                py,
                lat,
                lon,
                activeMapView.getImageZoom(),
                viewAngle,
                currentMap.levels[zoomIndex].computeScale(lat, lon));
    }

    /** A touched position for the hit tests of editable items. */
    public MapContext.TouchArea createTouchArea(int px, int py, double lat, double lon) {
        // Same values as createPosition, packaged as a TouchArea.
        return new MapContext.TouchArea(
                px,
                py,
                lat,
                lon,
                activeMapView.getImageZoom(),
                viewAngle,
                currentMap.levels[zoomIndex].computeScale(lat, lon));
    }

    /** Search .poi file */
    public final void findPoiFile() {
        // A MAPSFORGE map looks for a file of the same path with ".poi" in place of ".map"; a
        // MULTI map checks its MAPSFORGE children in order. Otherwise the configured file is used
        // if it exists, and any exception leads to null.
        if (currentMap == null) return;
        try {
            if (currentMap.getType() == MapSource.LayerKind.MAPSFORGE) {
                File temp = new File(currentMap.getPath().replace(".map", ".poi"));
                if (temp.exists()) {
                    poiFile = temp;
                    return;
                }
            } else if (currentMap.getType() == MapSource.LayerKind.MULTI) {
                for (MapSource child : ((ExtendedMapItem) currentMap).getChildren()) {
                    if (child.getType() == MapSource.LayerKind.MAPSFORGE) {
                        File temp = new File(child.getPath().replace(".map", ".poi"));
                        if (temp.exists()) {
                            poiFile = temp;
                            return;
                        }
                    }
                }
            }
            // fall back to the configured POI database
            if (app.config.yLabel != null
                    && !app.config.yLabel.isEmpty()
                    && new File(app.config.yLabel).exists()) {
                poiFile = new File(app.config.yLabel);
                return;
            }
        } catch (Exception ignored) {

        }
        poiFile = null;
    }

    /** Returns the Mapsforge theme when the current map is a Mapsforge map */
    public MapThemeManager.ThemeEntry getMapSource() {
        // Null for maps of any other kind or when no map is loaded.
        if (currentMap != null && currentMap.isKind(MapSource.LayerKind.MAPSFORGE))
            return MapThemeManager.getMapStyleTheme();
        return null;
    }

    // =========================================================================
    // PRIVATE UTILITIES
    // =========================================================================

    public void setCursorPosition(float yOffset) {
        // The tracker is told before the viewport moves the cursor and refreshed afterwards with
        // the new state.
        if (cursorTracker != null) cursorTracker.onCursorMove(yOffset);

        activeMapView.setCursorRelativePosition(yOffset);
        if (cursorTracker != null) updateTracker();
    }

    public final void projectTo(
            MapSource newLayer, int newIndex, int[] xy, double lat, double lon, double[] ll) {
        // ll receives the unprojected coordinates while xy receives their pixel in the given
        // level; switchMap passes tmpLatLon as ll and later copies it into centerLocation.
        xy[0] = xy[1] = 0;
        ll[0] = lat;
        ll[1] = lon;
        newLayer.levels[newIndex].getProjection().getTransformedInts(lat, lon, xy);
    }

    public void setRotated(boolean rotated) {
        // Repeated calls with the same value do nothing.
        if (this.rotated != rotated) {
            this.rotated = rotated;
            activeMapView.setRotation(rotated);
            if (!paused) activeMapView.postInvalidate();
        }
    }


    /**
     * Returns the largest step (zoomLevels entry times the base scale) strictly below the target.
     * With base 1, a target of 3 gives 2 and a target of 2 gives 1. When none is below, the fixed
     * value 0.125 is returned, not scaled by the base.
     */
    public float floorZoomStep(float target) {
        float imageZoom = ZOOM_SCALES[getZoomOffset() + 8];
        for (int i = maxZoomIndex; i >= 0; i--) {
            float thisZoomLevel = zoomLevels[i];
            if (target > (thisZoomLevel * imageZoom)) {
                return (thisZoomLevel * imageZoom);
            }
        }
        return 0.125f;
    }

    public void setAngleListener(AngleListener listener) {
        this.angleListener = listener;
    }

    /**
     * Returns the smallest step from index 1 upward strictly above the target, so with base 1 the
     * answer is at least 0.25 and a target of 3 gives 4. Targets at or above the largest step
     * return maxZoom.
     */
    public float ceilZoomStep(float target) {
        float base = ZOOM_SCALES[getZoomOffset() + 8];
        for (int i = 1; i < zoomLevels.length; i++) {
            float level = zoomLevels[i];
            if (target < (level * base)) return level * base;
        }
        return this.maxZoom;
    }

    public final void applyAngle(float angle) {
        // The listener receives the rotation relative to the map, not the absolute angle passed
        // here.
        activeMapView.setAngle(angle);

        if (angleListener != null)
            angleListener.onAngleChanged((this.viewAngle - this.mapAngle) != 0, viewAngle - mapAngle);
    }

    public void rotateDelta(float deltaAngle) {
        // Adds to the absolute view angle, so repeated deltas accumulate and are not clamped.
        viewAngle += deltaAngle;
        applyAngle(viewAngle);
        notifyRotation(viewAngle);
        if (!paused) activeMapView.postInvalidate();
    }

    public void setZoom(float target, boolean redrawOverlays, boolean force) {
        // Without force the target must lie in 0.25..maxZoom. When that check fails the zoom stays
        // unchanged but the field update and event below still run; the early returns inside the
        // tracker block skip them.
        if (force || (target >= 0.25f && target <= this.maxZoom)) {
            if (cursorTracker != null) {
                // With a tracker, unforced zooms are also kept within 0.5..4. The limited-edge and
                // log-zoom checks below apply even when forced.
                if (!force && (target < 0.5f || target > 4f)) return;
                if (cursorTracker.isLimited()) {
                    if (mapPixelOffset[1] * target - halfViewSize < 0) return;
                    if ((currentMap.levels[zoomIndex].pixelLimit - mapPixelOffset[1]) * target
                            - halfViewSize
                            < 0) return;
                }
                // Log2 zoom of the target: the level zoom plus log2(target), so 2 at level 15 is
                // 16. A zoom beyond the tracker limits is refused only when it moves further out,
                // so the user can still zoom back in range.
                double logFocus =
                        currentMap.levels[zoomIndex].zoom + (Math.log(target) / LOG_2);
                float curZoom = activeMapView.getImageZoom();
                if (logFocus < minLogZoom && target < curZoom) return;
                if (logFocus > maxLogZoom && target > curZoom) return;

                cursorTracker.onZoomChanged(logFocus);
            }

            activeMapView.setImageZoom(target);
            // Overlays follow the new image zoom; redrawOverlays tells them whether to redraw now.
            for (MapContext overlay : overlays) overlay.setZoomLevel(target, redrawOverlays);

            activeMapView.postInvalidate();
        }

        if (redrawOverlays) {
            updateZoomField();
            eventBus.post(new ViewUpdateEvent(false));
        }
    }

    public void invalidateView() {
        activeMapView.postInvalidate();
    }

    public void zoomBy(float factor) {
        // Unforced and without overlay redraw, so range limits apply and no event is posted.
        setZoom(factor * activeMapView.getImageZoom(), false, false);
    }

    public void redrawMap() {
        // Tiles are redrawn and the viewport scrolled back to the stored offset before the
        // repaint.
        activeMapView.redrawTiles();
        activeMapView.scrollBy(mapPixelOffset[0], mapPixelOffset[1]);
        activeMapView.postInvalidate();
    }

    public final void updateZoomField() {
        if (currentMap != null) {
            // Value is the image zoom in percent and the suffix the level zoom, with "@" as
            // prefix: image zoom 1.5 at level 14 shows 150 and 14; with no map the suffix is "--".
            zoomField.value =
                    String.format(
                            Aplicacion.systemLocale,
                            "%d",
                            (int) (activeMapView.getImageZoom() * 100));
            zoomField.suffix = String.format(Aplicacion.systemLocale, "%d", currentMap.levels[zoomIndex].zoom);
        } else {
            zoomField.value =
                    String.format(
                            Aplicacion.systemLocale,
                            "%d",
                            (int) (activeMapView.getImageZoom() * 100));
            zoomField.suffix = "--";
        }
        zoomField.prefix = "@";
        infoPanel.markDirty(zoomField);
    }

    public void reloadTiles() {
        // Assumes a tile layer exists; redrawMap then repaints with the reloaded tiles.
        tileLayer.reload();
        redrawMap();
    }

    public void zoomToScale(double metersPerPixelTarget) {

        // Needs a map because the level scales come from it.
        if (currentMap == null) return;

        float zoomFactor;
        double curScale, prevScale;
        Location loc = getLastLocation();
        int i = 0, j;
        j = 0;
        curScale = 0.0;
        // Levels are walked from index 0 until a scaled meters-per-pixel value drops below the
        // target; if none does, the last index is used. Then the nearer of that level and the
        // previous one wins. With scales 20, 10, 4.8 and a target of 5, level 2 is kept and the
        // zoom factor is 4.8 / 5 = 0.96.
        while (i < currentMap.levels.length) {
            curScale = currentMap.levels[i].computeScale(loc.getLatitude(), loc.getLongitude())
                    * app.config.scaleFactor;
            if (curScale < metersPerPixelTarget) break;
            else j = i++;
        }
        if (i >= currentMap.levels.length) i = j;

        if (i > 0) // prevScale[i-1] exists
        {
            prevScale =
                    currentMap.levels[i - 1].computeScale(loc.getLatitude(), loc.getLongitude())
                            * app.config.scaleFactor;
            if (Math.abs(prevScale - metersPerPixelTarget)
                    < Math.abs(curScale - metersPerPixelTarget)) {
                i--;
                curScale = prevScale;
            }
        }
        zoomFactor = (float) (curScale / metersPerPixelTarget);
        if (i != zoomIndex) {
            float curSpeed = getSpeed();
            // load new map and zoom automatically
            int diff = (currentMap.levels[i].zoom - (currentMap.levels[zoomIndex].zoom));
            float levelScale = 1 << Math.abs(diff);
            float nextSpeed;
            if (diff >= 0) nextSpeed = levelScale * zoomFactor;
            else nextSpeed = zoomFactor / levelScale;
            if (nextSpeed > 32 || nextSpeed < (1 / 64f)) {
                switchMap(
                        currentMap,
                        i,
                        zoomFactor,
                        true,
                        true,
                        loc);
                if (cursorTracker != null) updateTracker();
            } else animateZoomTo(curSpeed, nextSpeed, true);
        } else {
            // Animate to new zoom
            animateZoomTo(getSpeed(), zoomFactor, true);
        }
    }

    /**
     * Add a new track overlay
     *
     * @param mc overlay to add
     */
    @Override
    public void addItem(MapContext mc) {
        // Duplicates are ignored; a new overlay is refreshed and given the zoom and map before it
        // is drawn.
        if (!overlays.contains(mc)) {
            mc.refresh();
            mc.setZoomLevel(activeMapView.getImageZoom(), false);
            mc.setMap(currentMap, zoomIndex);
            overlays.add(mc);
            activeMapView.addPintable(mc);
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    public void beginAnimation() {
        // Set before bitmaps are released so that applyPosition skips bounding-box updates until
        // endAnimation.
        pendingRedraw = true;
        activeMapView.releaseBitmaps();
    }

    public boolean isLocked() {
        // Always false.
        return false;
    }

    public void endAnimation() {
        // The flag is read before clearing it so the bounding box is recomputed only when an
        // animation had started.
        boolean d = pendingRedraw;
        pendingRedraw = false;
        activeMapView.reset();
        subPixelX = 0;
        subPixelY = 0;
        if (d) updateBoundingBox(false);
    }


    public boolean hasMap() {
        // True once switchMap has loaded any map.
        return currentMap != null;
    }

    public boolean hasRotation() {
        // Same difference that applyAngle reports to the angle listener.
        return (viewAngle - mapAngle) != 0;
    }

    public MapContext.OverlayListener createPositionInfo(
            List items, int xMap, int yMap) {
        // calculate latlon from current location
        double[] coord = {0, 0};
        // The map pixel is converted to coordinates in the current level; each overlay then
        // updates the given item list from this position.
        currentMap.levels[zoomIndex].getProjection().getDoubleArray(xMap, yMap, coord);
        MapContext.OverlayListener pos =
                new MapContext.OverlayListener(
                        xMap,
                        yMap,
                        coord[0],
                        coord[1],
                        activeMapView.getImageZoom(),
                        viewAngle,
                        currentMap.levels[zoomIndex].computeScale(coord[0], coord[1]));
        // calculate best match
        for (MapContext mo : overlays) mo.updateItems(items, pos);
        return pos;
    }

    public boolean isEnabled() {
        // Always true.
        return true;
    }

    /**
     * Returns the shared rotatedBuffer, so a result must be read before the next call. When not
     * rotated the input passes through unchanged; otherwise it is turned by the angle in degrees,
     * so (1, 0) at 90 becomes (0, 1).
     */
    public float[] rotatePoint(float x, float y, double rotation) {
        if (rotated) {
            // degrees to radians
            rotation *= 0.017453292519943295;
            double cosR = Math.cos(rotation);
            double sinR = Math.sin(rotation);
            double xx = x;
            double yy = y;
            rotatedBuffer[0] = (float) ((xx * cosR) - (yy * sinR));
            rotatedBuffer[1] = (float) ((xx * sinR) + (yy * cosR));
        } else {
            rotatedBuffer[0] = x;
            rotatedBuffer[1] = y;
        }
        return rotatedBuffer;
    }

    /** Remove a track overlay */
    @Override
    public void removeItem(MapContext mc) {
        overlays.remove(mc);
        // Removing an overlay that is absent leaves the list unchanged; the viewport is asked to
        // remove it as well.
        activeMapView.removePintable(mc);
    }

    public final void onPanAnimationUpdate(ValueAnimator anim, float from, float to, ValueAnimator update) {
        if (!checkAnimationCancel(anim)) return;
        float fraction = update.getAnimatedFraction();
        // Interpolates the view angle from `from` to `to` relative to the map angle.
        rotateTo(from + ((to - from) * fraction));
    }

    public final void onOffsetAnimationUpdate(
            ValueAnimator anim,
            float targetX,
            AnimationState state,
            float targetY,
            StepCallback onStep,
            ValueAnimator update) {
        if (!checkAnimationCancel(anim)) return;
        float alpha = update.getAnimatedFraction();
        // The interpolated target minus the pan already applied gives this frame's delta: with a
        // target of 100 and fractions 0.3 then 0.7, the frames pan 30 then 40.
        float tX = (targetX * alpha);
        float tY = (alpha * targetY);
        float dx = tX - state.currentX;
        float dy = tY - state.currentY;
        state.currentX += dx;
        state.currentY += dy;
        panByPixels(dx, dy);
        if (onStep != null) onStep.onStep();
    }

    public int[] screenToMap(int screenX, int screenY) {
        double zoom = activeMapView.getImageZoom();
        int[] px = new int[2];
        // Turns the point by the negative view angle and multiplies by the image zoom; no center
        // offset is added, so the result is a relative displacement.
        float[] rotated = rotatePoint(screenX, screenY, -viewAngle);
        rotated[0] = rotated[0] * (float) zoom;
        rotated[1] = rotated[1] * (float) zoom;
        px[1] = (int) rotated[1];
        px[0] = (int) rotated[0];
        return px;
    }

    public void animateRotateTo(
            final float start, final float end, float from, final float to, final CompletionCallback callback) {
        animating = true;
        setFiltering(false);
        beginAnimation();
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(300);
        anim.addUpdateListener(update -> onPanAnimationUpdate(anim, start, end, update));

        anim.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        setFiltering(true);
                        endAnimation();

                        // A zoom animation follows only if the zooms differ and the controller is
                        // not paused; otherwise the callback runs and the map is repainted.
                        if (from != to && !isPaused(MapViewController.this)) animateZoomTo(from, to, false);
                        else {
                            if (callback != null) callback.onComplete();
                            invalidateMap();
                        }
                        setAnimating(MapViewController.this, false);
                    }
                });
        anim.start();
    }

    public final void onZoomAnimationUpdate(ValueAnimator anim, float from, float to, ValueAnimator update) {
        if (!checkAnimationCancel(anim)) return;
        float fraction = update.getAnimatedFraction();
        float targetScale = from + ((to - from) * fraction);
        // Zoom is forced on every frame, and overlays redraw and the zoom field updates only on
        // the frame whose fraction is exactly 1.
        setZoom(targetScale, (fraction == 1f), true);
    }

    public final void zoomOutCoarse() {
        float baseZoom = activeMapView.getImageZoom();
        // Divides the image zoom by 10 as long as it is at least 0.02; the unforced setZoom still
        // enforces its lower limit.
        if (baseZoom >= 0.02f) setZoom(baseZoom / 10, true, false);
    }

    @Override
    public ItemVertex getCurrentLevel() {
        // Null when no map is loaded.
        return currentMap != null ? currentMap.levels[zoomIndex] : null;
    }

    public void zoomOutStep(int step) {
        // Steps below 2 jump five levels coarser, or to level 0, with the image zoom reset to 1;
        // otherwise a coarse zoom by 10 is used.
        if (step < 2) {
            int target = Math.max(zoomIndex - 5, 0);
            if (target != zoomIndex) {
                switchMap(
                        currentMap,
                        target,
                        1f,
                        true,
                        true,
                        centerLocation);
                if (cursorTracker != null) updateTracker();
            }
        } else zoomOutCoarse();
    }

    public void animateOffsetTo(
            final float targetX,
            final float targetY,
            final boolean adjustZoom,
            final boolean currentCentered,
            final StepCallback onStep) {
        // Each call has its own state object, so overlapping offset animations do not share their
        // accumulated pan.
        AnimationState state = new AnimationState();
        state.targetX = targetX;
        state.targetY = targetY;
        animating = true;
        setFiltering(false);
        beginAnimation();
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(300);
        anim.addUpdateListener(
                update -> onOffsetAnimationUpdate(anim, targetX, state, targetY, onStep, update));
        anim.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        state.cancelled = true;
                        super.onAnimationCancel(animation);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setFiltering(true);
                        endAnimation();
                        // After a normal end with adjustZoom set and the controller not paused,
                        // the image zoom animates up to the next step from ceilZoomStep; a
                        // cancelled or paused animation only repaints.
                        if (!adjustZoom || isPaused(MapViewController.this) || state.cancelled)
                            invalidateMap();
                        else {
                            float target = getSpeed();
                            float highScale = ceilZoomStep(target);
                            animateZoomTo(target, highScale, currentCentered);
                        }
                        setAnimating(MapViewController.this, false);
                    }
                });
        anim.start();
    }

    public final void zoomInCoarse() {
        float zoom = activeMapView.getImageZoom();
        // Multiplies by 10 while the zoom is below 10; setZoom then applies its upper limit.
        if (zoom < 10) setZoom(zoom * 10, true, false);
    }

    @Override
    public Location getLastLocation() {
        // A copy, so callers may change it without moving the view.
        return new Location(centerLocation);
    }

    public final void onOverlayEvent(StateEvent event) {
        // A service in the CREATED state has its overlay removed; any other state adds it after
        // syncing it to the current image zoom.
        if (event.service.getMapContext() != null) {
            if (event.service.getState() == ServiceState.ServiceStateValue.CREATED)
                removeItem(event.service.getMapContext());
            else {
                if (activeMapView != null)
                    event.service.getMapContext()
                            .setZoomLevel(activeMapView.getImageZoom(), false);
                addItem(event.service.getMapContext());
            }
        }
    }

    public void zoomInStep(int step) {
        if (step < 2) {
            // Steps below 2 jump five levels finer, capped at the finest level, with image zoom
            // reset to 1; otherwise a coarse zoom by 10 is used.
            int target = Math.min(zoomIndex + 5, currentMap.levels.length - 1);
            if (target != zoomIndex) {
                switchMap(
                        currentMap,
                        target,
                        1f,
                        true,
                        true,
                        centerLocation);
                if (cursorTracker != null) updateTracker();
            }
        } else zoomInCoarse();
    }

    @Override
    public int getMapMode() {
        // Returns the current level index.
        return zoomIndex;
    }

    public boolean selectMapAt(double lat, double lon) {
        // Opens the nearest map at the point; because the level is not maintained, switchMap uses
        // the level nearest the current zoom when a map is already shown.
        MapSource map = app.dataStore.findClosestItem(lon, lat);
        if (map != null) {
            Location loc = toLocation(lat, lon);
            return switchMap(
                    map,
                    map.getDefaultPosition(new Location("")),
                    mapSettings.mapZoom,
                    false,
                    false,
                    loc);
        }
        return false;
    }

    public void animateZoomTo(float startZoom, float endZoom, final boolean autoalign) {
        animating = true;
        setFiltering(false);
        beginAnimation();
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1.0f);
        // Zoom animations last 800 ms, rotation and offset animations 300 ms.
        anim.setDuration(800);
        anim.addUpdateListener(update -> onZoomAnimationUpdate(anim, startZoom, endZoom, update));
        anim.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // adjustZoomLevel may change level, so moveTo re-projects the center
                        // afterwards to re-sync the offset and overlays.
                        if (autoalign) adjustZoomLevel();
                        setFiltering(true);
                        endAnimation();
                        moveTo(
                                getCenterLocation(MapViewController.this).getLatitude(),
                                getCenterLocation(MapViewController.this)
                                        .getLongitude());
                        setAnimating(MapViewController.this, false);
                    }
                });
        anim.start();
    }

    public final boolean openMapByLastId() {
        Location loc =
                toLocation(
                        mapSettings.mapLatE7 / 1E7,
                        mapSettings.mapLonE7 / 1E7);
        return openMapByKey(mapSettings.mapName, mapSettings.mapLevel, loc);
    }

    @Override
    public double getDistance() {
        // Meters per screen pixel: the level scale at the center times the scale factor, divided
        // by the image zoom, so 10 at zoom 2 gives 5.
        float mapZoom = getSpeed();
        Location loc = getLastLocation();
        double distanceMeters =
                currentMap.levels[zoomIndex].computeScale(loc.getLatitude(), loc.getLongitude())
                        * app.config.scaleFactor;
        return (distanceMeters / mapZoom);
    }

    public boolean openMapNearCurrent(Location loc) {
        // A null location falls back to the stored track coordinates.
        if (loc == null)
            loc =
                    toLocation(
                            mapSettings.trackLatE7 / 1E7,
                            mapSettings.trackLonE7 / 1E7);
        return openMapByKey(mapSettings.trackMapName, mapSettings.trackLevel, loc);
    }

    @Override
    public float getBearing() {
        return this.viewAngle;
    }

    /** Picks a map among the candidates; with several, the user is asked to choose. */
    public final void selectCandidateMap(ArrayList<MapSource> maps, int zoom) {
        // While a user choice is pending, new candidate lists are ignored.
        if (mapsPending) return;

        float viewZoom;
        int spotZoom;

        int cnt = maps.size();
        // Without candidates, the nearest coarser level of the current map that covers the center
        // is tried, working downward until switchMap succeeds; without a map or a coarser level
        // only a ViewUpdateEvent is posted.
        if (cnt == 0) {
            // no candidates: look for a lower level of the current map covering the point
            if (currentMap != null && zoomIndex > 0) {
                double lat = centerLocation.getLatitude();
                double lns = centerLocation.getLongitude();
                for (int i = zoomIndex - 1; i >= 0; i--)
                    if (currentMap
                            .levels[i]
                            .isInside(
                                    lat,
                                    lns,
                                    app.config.coverageMarginX,
                                    app.config.coverageMarginY)) {
                        viewZoom = activeMapView.getImageZoom();
                        int zDiff = currentMap.levels[i].zoom - currentMap.levels[zoomIndex].zoom;
                        // The image zoom is rescaled by the level difference to keep the same
                        // ground scale: one level coarser turns 0.6 into 1.2.
                        if (zDiff > 0) viewZoom = viewZoom / (1 << zDiff);
                        else viewZoom = viewZoom / (1.0f / (1 << -zDiff));
                        if (switchMap(
                                currentMap,
                                i,
                                viewZoom,
                                true,
                                false,
                                centerLocation)) break;
                    }
            } else {
                eventBus.post(new ViewUpdateEvent(false));
            }
        } else if (cnt == 1) {
            MapSource map = maps.get(0);
            // indexForZoom maps the requested zoom to a level index of the single candidate.
            spotZoom = map.indexForZoom(zoom);
            viewZoom = activeMapView.getImageZoom();
            if (currentMap != null) {
                int zDiff = map.levels[spotZoom].zoom - currentMap.levels[zoomIndex].zoom;
                if (zDiff != 0) {
                    float imageZoom = viewZoom;
                    if (zDiff > 0) viewZoom = viewZoom / (1 << zDiff);
                    else viewZoom = viewZoom / (1.0f / (1 << -zDiff));
                    // The candidate is used only if its rescaled zoom is closer to 1 as a ratio
                    // than the current one: image zoom 3 one level finer becomes 1.5, and 1.5 < 3
                    // switches.
                    float ratio = (viewZoom) > 1 ? (viewZoom) : 1 / (viewZoom);
                    float vRatio = imageZoom > 1 ? imageZoom : 1 / imageZoom;
                    if (ratio < vRatio) switchMap(
                            map,
                            spotZoom,
                            viewZoom,
                            true,
                            false,
                            centerLocation);
                    else
                        eventBus.post(new ViewUpdateEvent(false));
                } else
                    switchMap(
                            map,
                            spotZoom,
                            viewZoom,
                            true,
                            false,
                            centerLocation);
            } else
                switchMap(
                        map,
                        spotZoom,
                        viewZoom,
                        true,
                        false,
                        centerLocation);
        } else {
            // let the user choose
            eventBus.post(
                    new MapCandidatesEvent(
                            new ArrayList<>(maps),
                            zoom,
                            ZOOM_SCALES[getZoomOffset() + 8]));
            // Several candidates are copied into the event so that later clears of candidateMaps
            // do not alter what the user sees.
            mapsPending = true;
        }
    }

    public void clearMapsPending() {
        mapsPending = false;
    }

    public final void autoLoadMapAt(double lat, double lon) {

        float zoom = activeMapView.getImageZoom();
        // With lower-level loading enabled and the image zoom below 4, up to three coarser levels
        // of the current map are tried first, each with the zoom rescaled for the level
        // difference.
        if (app.config.autoLoadLowerLevels && currentMap != null && zoomIndex > 0 && zoom < 4) {
            // in this condition, we want to check lower zoom levels
            int start = Math.max(0, zoomIndex - 3);
            for (int i = zoomIndex - 1; i >= start; i--)
                if (currentMap
                        .levels[i]
                        .isInside(
                                lat,
                                lon,
                                app.config.coverageMarginX,
                                app.config.coverageMarginY)) {

                    zoom = activeMapView.getImageZoom();
                    int zDiff = currentMap.levels[i].zoom - currentMap.levels[zoomIndex].zoom;
                    if (zDiff > 0) zoom = zoom / (1 << zDiff);
                    else zoom = zoom / (1.0f / (1 << -zDiff));
                    if (switchMap(
                            currentMap, i, zoom, true, false,
                            centerLocation)) return;
                }
        }
        candidateMaps.clear();
        // Otherwise maps near the point are gathered for the current level zoom and
        // selectCandidateMap decides among them.
        app.dataStore.collectNearest(
                candidateMaps,
                lon,
                lat,
                currentMap,
                currentMap.levels[zoomIndex].zoom);
        selectCandidateMap(
                candidateMaps, currentMap.levels[zoomIndex].zoom);
    }

    @Override
    public float getSpeed() {
        // Returns the image zoom of the active viewport.
        return this.activeMapView.getImageZoom();
    }

    /** Opens the last used map, or the first known map, or the default one. */
    public void openDefaultMap() {
        boolean opened;
        // trackMapFirst decides whether the stored track map or the stored normal map is tried
        // first.
        if (mapSettings.trackMapFirst) {
            opened = openMapNearCurrent(null);
            if (!opened) opened = openMapByLastId();
        } else {
            opened = openMapByLastId();
            if (!opened) opened = openMapNearCurrent(null);
        }
        if (!opened) {
            // When neither opens, the first known map is opened by its name plus path key, or the
            // default map at level 4 with zoom 1 if none exist.
            ArrayList maps = app.dataStore.getMaps();
            if (!maps.isEmpty()) {
                MapSource first = (MapSource) maps.get(0);
                openMapByPath(first.getName() + first.getPath(), 0, null);
            } else {
                switchMap(app.dataStore.getDefaultMap(), 4, 1.0f, false, false, null);
            }
        }
    }

    public boolean switchMap(
            MapSource newLayer,
            int maxIndex,
            float zoomLevel,
            boolean mantainLevelIfPossible,
            boolean relaxedBounds,
            Location focus) {

        // Re-selecting the shown map and level returns false without doing anything.
        if (newLayer == currentMap && maxIndex == zoomIndex) return false;

        // Establecemos que ya no hay ninguna selección pendiente
        mapsPending = false;
        int[] xy = {0, 0};

        // A map that isMapUsable accepts is converted to a tiled form if needed and to at least
        // 512-pixel tiles; with nothing shown yet, the zoom starts at 1.
        if (newLayer != currentMap && isMapUsable(newLayer)) {
            if (currentMap == null) zoomLevel = 1.0f;
            if (!newLayer.supportsTileSet) newLayer = newLayer.toTiled();
            // use tiles of at least 512 pixels
            newLayer = newLayer.size() < 512 ? newLayer.withSize(512) : newLayer;
        }
        // The requested level is clamped into the new map's range.
        if (maxIndex >= newLayer.levels.length) maxIndex = newLayer.levels.length - 1;

        if (maxIndex < 0) maxIndex = 0;
        // Unless the level is maintained, the level closest to the current level's zoom is chosen
        // in the new map.
        if (!mantainLevelIfPossible && currentMap != null)
            maxIndex = newLayer.indexForZoom(currentMap.levels[zoomIndex].zoom);
        // The focus is used if the level covers it; otherwise the map center, otherwise the
        // level's own center. In a restricted build, a point outside the area shows a message and
        // aborts.
        if (focus != null
                && newLayer
                .levels[maxIndex]
                .isInside(
                        focus.getLatitude(),
                        focus.getLongitude(),
                        app.config.coverageMarginX,
                        app.config.coverageMarginY)) {
            if (BuildFlags.restrictedArea && !isInsideBounds(focus.getLatitude(), focus.getLongitude())) {
                Aplicacion.instance.showMessage(com.obdera.oruxmapsbeta.R.string.out_bbx, 0, 3);
                return false;
            }
            projectTo(
                    newLayer,
                    maxIndex,
                    xy,
                    focus.getLatitude(),
                    focus.getLongitude(),
                    tmpLatLon);
        } else {
            Location mapCenter = new Location("");
            newLayer.fillCenter(mapCenter);
            if (newLayer
                    .levels[maxIndex]
                    .isInside(
                            mapCenter.getLatitude(),
                            mapCenter.getLongitude(),
                            app.config.coverageMarginX,
                            app.config.coverageMarginY)) {
                if (BuildFlags.restrictedArea && !isInsideBounds(mapCenter.getLatitude(), mapCenter.getLongitude())) {
                    Aplicacion.instance.showMessage(com.obdera.oruxmapsbeta.R.string.out_bbx, 0, 3);
                    return false;
                }
                projectTo(
                        newLayer,
                        maxIndex,
                        xy,
                        mapCenter.getLatitude(),
                        mapCenter.getLongitude(),
                        tmpLatLon);
            } else {
                double[] auxCo = newLayer.levels[maxIndex].getCenter();
                if (BuildFlags.restrictedArea && !isInsideBounds(auxCo[0], auxCo[1])) {
                    Aplicacion.instance.showMessage(com.obdera.oruxmapsbeta.R.string.out_bbx, 0, 3);
                    return false;
                }
                projectTo(newLayer, maxIndex, xy, auxCo[0], auxCo[1], tmpLatLon);
            }
        }
        int zDiff;

        MapLayer2 newMapLayer;
        boolean newMapLoaded;
        int[] auxTileSpec = {0, 0, 0};
        // Same map with a live layer: layer and layout are reused and the image zoom rescaled for
        // the level change unless relaxedBounds is set. From level 14 to 16 at image zoom 4, zDiff
        // 2 gives 1.
        if (currentMap == newLayer && tileLayer != null) {
            newMapLayer = tileLayer;
            newMapLoaded = false;
            zDiff = currentMap.levels[maxIndex].zoom - currentMap.levels[zoomIndex].zoom;
            if (!relaxedBounds) {
                if (zDiff > 0) zoomLevel = activeMapView.getImageZoom() / (1 << zDiff);
                else zoomLevel = activeMapView.getImageZoom() / (1.0f / (1 << -zDiff));
            }
            auxTileSpec[0] = tileSpec[0];
            auxTileSpec[1] = tileSpec[1];
            auxTileSpec[2] = tileSpec[2];
        } else {
            // dynamically calculates the pyramid to maintain
            computeTileLayout(newLayer.size(), auxTileSpec);
            newMapLayer = MapLayerFactory.createLayer(newLayer, false, preferAlt);
            if (!newMapLayer.isLoading() || auxTileSpec[1] == 0) {
                app.showToastMessage(
                        app.getString(com.obdera.oruxmapsbeta.R.string.error_maps)
                                + "-->"
                                + newLayer.getName(),
                        1,
                        3);
                return false;
            }
            maxZoom = newLayer.levels[newLayer.levels.length - 1].zoom >= 20 ? 8 : baseMaxZoom;
            if (currentMap != null) {
                // The outgoing map is saved, its layer stopped and detached, and it becomes
                // homeMap.
                mapSettings.save(
                        currentMap,
                        currentMap,
                        centerLocation,
                        zoomIndex,
                        activeMapView.getImageZoom(),
                        "");
                if (tileLayer != null) {
                    tileLayer.stop();
                    tileLayer.setListener(null);
                }
                homeMap = currentMap;
            }
            newMapLayer.setZoom(auxTileSpec[0]);
            newMapLayer.setListener(mapEventListener);
            app.showToastMessage(app.getString(com.obdera.oruxmapsbeta.R.string.map_loaded) + " " + newLayer.getName(), 1, 4);
            newMapLoaded = true;
        }

        // The new state is committed here: layer, layout, map, level and POI file.
        tileLayer = newMapLayer;
        tileSpec = auxTileSpec;
        currentMap = newLayer;
        zoomIndex = maxIndex;
        findPoiFile();

        MapViewport nextActiveMapView;
        // pick the view that matches the kind of the new map
        if (isMapUsable(currentMap)) {
            nextActiveMapView = secondaryMapView;
            if (activeMapView != nextActiveMapView || ((View) nextActiveMapView).getVisibility() != View.VISIBLE) {
                nextActiveMapView.setVisibility(View.VISIBLE);
                primaryMapView.setVisibility(View.GONE);
                primaryMapView.clearTiles();

                nextActiveMapView.setRotation(rotated);
                nextActiveMapView.setCursorRelativePosition(activeMapView.getCursorRelativePosition());
                nextActiveMapView.setPintables(activeMapView.getPintables());
                nextActiveMapView.setAngle(viewAngle);
                nextActiveMapView.setPaused(activeMapView.isPaused());
            }
        } else {
            nextActiveMapView = primaryMapView;
            if (activeMapView != nextActiveMapView
                    || ((View) nextActiveMapView).getVisibility() != View.VISIBLE) {
                nextActiveMapView.setVisibility(View.VISIBLE);
                secondaryMapView.setVisibility(View.GONE);
                secondaryMapView.clearTiles();

                nextActiveMapView.setRotation(rotated);
                nextActiveMapView.setCursorRelativePosition(activeMapView.getCursorRelativePosition());
                nextActiveMapView.setPintables(activeMapView.getPintables());
                nextActiveMapView.setAngle(viewAngle);
                nextActiveMapView.setPaused(activeMapView.isPaused());
            }
        }

        activeMapView = nextActiveMapView;
        nextActiveMapView.loadMap(
                tileLayer,
                currentMap.levels[zoomIndex].zoom,
                currentMap.levels[zoomIndex].tilesX - 1,
                currentMap.levels[zoomIndex].tilesY - 1,
                xy,
                auxTileSpec[0],
                auxTileSpec[1],
                auxTileSpec[2],
                currentMap.gridVisible);

        // Image zoom, offset and center are applied after loadMap, then the map angle is
        // recomputed for the new position.
        activeMapView.setImageZoom(zoomLevel);
        mapPixelOffset[0] = xy[0];
        mapPixelOffset[1] = xy[1];
        centerLocation.setLatitude(tmpLatLon[0]);
        centerLocation.setLongitude(tmpLatLon[1]);
        mapAngle =
                newLayer
                        .levels[maxIndex]
                        .computeAngle(
                                mapPixelOffset[0], mapPixelOffset[1], tmpLatLon[0], tmpLatLon[1]);
        // A newly loaded map in rotated mode starts with the view angle equal to its map angle.
        if (newMapLoaded && rotated) {
            viewAngle = mapAngle;
            applyAngle(mapAngle);
            notifyRotation(viewAngle);
        }
        // Every overlay gets the new position, zoom and map so it draws in the new projection.
        for (MapContext mo : overlays) {
            mo.setXYMap(centerLocation, mapPixelOffset, mapAngle);
            mo.setZoomLevel(zoomLevel, false);
            mo.setMap(currentMap, zoomIndex);
        }
        activeMapView.postInvalidate();
        updateMapNameField();
        updateZoomField();
        updateInfoFields();
        updateElevationField();
        // The event tells listeners whether a different map was loaded or only the level changed.
        eventBus.post(new ViewUpdateEvent(newMapLoaded));
        return true;
    }

    public boolean openMapByKey(String recId, int mapId, Location loc) {
        // Looks the map up by name, then opens it through the name-plus-path key.
        MapSource map = app.dataStore.findByName(recId);
        if (map != null) {
            return openMapByPath(map.getName() + map.getPath(), mapId, loc);
        }
        return false;
    }

    @Override
    public int[] convertPoints(int[] p) {
        // Writes the center pixel into p, allocating a new array when p is null.
        if (p == null) p = new int[]{0, 0};
        p[0] = mapPixelOffset[0];
        p[1] = mapPixelOffset[1];
        return p;
    }

    public boolean openMapByPath(String key, int mapIndex, Location loc) {
        MapSource map = this.app.dataStore.getByKey(key);
        if (map != null) {
            // A map that is already shown returns true without any change.
            if (map != currentMap) {
                int zoom;
                float viewZoom;
                double coordinateScale = 1E7;
                int lat;
                int lon;
                // Track layers use the stored track level, zoom and coordinates; other maps use
                // the normal ones. A positive mapIndex overrides the stored level.
                if ((map instanceof TrackLayer)) {
                    zoom = mapSettings.trackLevel;
                    viewZoom = mapSettings.trackZoom;
                    lat = mapSettings.trackLatE7;
                    lon = mapSettings.trackLonE7;
                } else {
                    zoom = mapSettings.mapLevel;
                    viewZoom = mapSettings.mapZoom;
                    lat = mapSettings.mapLatE7;
                    lon = mapSettings.mapLonE7;
                }
                if (mapIndex > 0) zoom = mapIndex;
                if (loc == null) loc = toLocation(lat / coordinateScale, lon / coordinateScale);
                return switchMap(map, zoom, viewZoom, false, false, loc);
            }
            return true;
        } else Log.w("OruxMaps:", "no encuentra mapa");
        return false;
    }

    public void updateBoundingBox(boolean force) {
        // Runs when forced, or when the level zoom is above 6 and the tracking service is active;
        // needs a loaded map.
        if (force || currentMap.levels[zoomIndex].zoom > 6 && TrackingService.getInstance().isActive()) {
            Rect vp = activeMapView.getViewPortZoom();
            // The corner at half the larger viewport side from the center is projected, and the
            // box extends twice the corner-to-center distance beyond it, capped at 90 and 180. A
            // corner latitude of 39.9 with center 40 gives 40.1.
            int wh = Math.max(vp.height(), vp.width()) / 2;
            currentMap
                    .levels[zoomIndex]
                    .getProjection()
                    .getDoubleArray(
                            mapPixelOffset[0] - wh, mapPixelOffset[1] + wh, tmpLatLon);
            boundingBox[0] = tmpLatLon[0];
            boundingBox[1] = tmpLatLon[1];
            boundingBox[2] = Math.min(90, tmpLatLon[0] + Math.abs(tmpLatLon[0] - centerLocation.getLatitude()) * 2);
            boundingBox[3] = Math.min(180, tmpLatLon[1] + Math.abs(tmpLatLon[1] - centerLocation.getLongitude()) * 2);
            TrackingService.getInstance().setBounds(centerLocation.getLatitude(), centerLocation.getLongitude(), boundingBox[0], boundingBox[1], boundingBox[2], boundingBox[3]);
        }
    }

    public void openLastMap() {
        if (homeMap == null)
            homeMap = Aplicacion.instance.isStarted() ? mapSettings.resolve("") : null;
        if (homeMap != null) {
            Location loc = getLastLocation();
            // Level 0 is not maintained, so switchMap picks the home map's level nearest the
            // current zoom when a map is shown, keeping the current image zoom.
            switchMap(homeMap, 0, getSpeed(), false, false, loc);
        }
    }

    public void onDestroy() {
        // Marks the controller destroyed so moveTo, panning and repaints stop, then stops the
        // layer and saves the settings.
        destroyed = true;
        if (tileLayer != null) {
            tileLayer.stop();
            tileLayer.setListener(null);
        }
        if (currentMap != null) {
            mapSettings.save(
                    currentMap,
                    homeMap,
                    centerLocation,
                    zoomIndex,
                    activeMapView.getImageZoom(),
                    "");
        }
    }

    /** The map shown, or null. */
    public MapSource getCurrentMap() {
        // Null when no map is loaded.
        return currentMap;
    }

    public MapSource getCurrentSource() {
        // Same value as getCurrentMap.
        return currentMap;
    }

    /** The projection of the level shown, or null. */
    public CoefficientProvider getProjection() {
        // Delegates to getMapOverlay.
        return getMapOverlay();
    }

    /** The level shown. */
    @Override
    public ItemVertex getTrack() {
        // Delegates to getCurrentLevel.
        return getCurrentLevel();
    }

    @Override
    public void refreshMap() {
        // Delegates to redrawMap.
        redrawMap();
    }

    public void toggleTrackLayerVisibility() {
        // The visibility is a static flag, so toggling it affects every track layer, and only when
        // the current map is one.
        if (currentMap instanceof TrackLayer) TrackLayer.setVisible(!TrackLayer.isVisible());
    }
}
