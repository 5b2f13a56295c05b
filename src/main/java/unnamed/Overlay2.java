package unnamed;

import android.graphics.Canvas;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Base of the overlays that build their paths for the map shown (tracks, waypoints, the tracks of
 * others): it keeps the map, the level index and its projection, and runs the builds on the worker
 * executor. Each subclass overrides the steps it needs, under the names it chose.
 */
public abstract class Overlay2 implements MapContext {
    public final ExecutorService executor = Aplicacion.instance.getWorkerExecutor();
    public MapSource currentMap;
    public int levelIndex;
    // The projection of the level shown, as each subclass reads it
    public CoefficientProvider coordinateProvider;
    public MapProjection projection;
    public CoefficientProvider prov;
    public boolean initialized;

    public Overlay2() {
    }

    // Keeps map and level (a null map or a negative index keeps the last ones) and its projection
    private void bind(MapSource map, int index) {
        if (map != null && index >= 0) {
            currentMap = map;
            levelIndex = index;
        }
        if (currentMap == null || levelIndex >= currentMap.levels.length) {
            coordinateProvider = null;
            projection = null;
            prov = null;
            return;
        }
        coordinateProvider = currentMap.levels[levelIndex].getProjection();
        projection = coordinateProvider instanceof MapProjection ? (MapProjection) coordinateProvider : null;
        prov = coordinateProvider instanceof CoefficientProvider ? coordinateProvider : null;
    }

    @Override
    public void rebuildPathAsync(MapSource map, int index) {
        updateForMap(map, index);
    }

    public void updateForMap(MapSource map, int index) {
        bind(map, index);
        rebuildPaths(map, index);
    }

    /** Builds the paths again for map at level index. */
    public void rebuildPaths(MapSource map, int index) {
        bind(map, index);
    }

    @Override
    public void redraw() {
        rebuildPaths(currentMap, levelIndex);
    }

    /** The paints are made the first time; then the preferences are read. */
    @Override
    public void refresh() {
        if (!initialized) {
            initialized = true;
            init();
        }
        loadPreferences();
        updateBackground();
    }

    public void init() {
        initPaints();
    }

    public void initPaints() {
    }

    @Override
    public void loadPreferences() {
        applyColors();
        applyStyle();
    }

    public void applyColors() {
    }

    public void applyStyle() {
    }

    @Override
    public void drawOverlay(Canvas canvas, int pass, int originX, int originY, int width, int height, float rotation, float scale) {
        drawTracks(canvas, pass, originX, originY, width, height, rotation, scale);
    }

    public void drawTracks(Canvas canvas, int pass, int originX, int originY, int width, int height, float rotation, float scale) {
    }

    @Override
    public void onItemsChanged(List items, OverlayListener position) {
        collectVisible(items, position);
    }

    public void collectVisible(List items, OverlayListener position) {
        addHitTargets(items, position);
    }

    public void addHitTargets(List items, OverlayListener position) {
    }

    /** Paths are in map pixels, so the center doesn't change them. */
    @Override
    public void setXYMap(Location center, int[] centerPixel, float mapAngle) {
    }
}
