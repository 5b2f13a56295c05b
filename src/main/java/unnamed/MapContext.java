package unnamed;

import android.graphics.Canvas;
import android.location.Location;

import java.util.List;

/**
 * Something drawn over the map (tracks, routes, waypoints, the GPS cursor, measuring lines...).
 * The map controller feeds it the map, the center, the zoom and touch queries; the map view asks
 * it to draw. Overlays are sorted by priority.
 *
 * <p>The implementations name the same steps differently, so each step has a default that hands
 * over to the other name an implementation may have chosen.
 */
public interface MapContext extends Comparable {

    int getPriority();

    void setDrawing(boolean drawing);

    void setZoomLevel(float zoom, boolean redraw);

    /** Center location, center pixel of the current level and map angle. */
    void setXYMap(Location center, int[] centerPixel, float mapAngle);

    /**
     * Draws the overlay. originX/originY is the map pixel at the canvas origin, width and height
     * the canvas size, rotation the view angle and scale the image zoom. Called once per pass.
     */
    default void draw(Canvas canvas, int pass, int originX, int originY, int width, int height, float rotation, float scale) {
        drawOverlay(canvas, pass, originX, originY, width, height, rotation, scale);
    }

    default void drawOverlay(Canvas canvas, int pass, int originX, int originY, int width, int height, float rotation, float scale) {
    }

    /** The map shown and the index of its level. */
    default void setMap(MapSource map, int levelIndex) {
        setMapView(map, levelIndex);
    }

    default void setMapView(MapSource map, int levelIndex) {
        setTrackPosition(map, levelIndex);
    }

    default void setTrackPosition(MapSource map, int levelIndex) {
        rebuildPathAsync(map, levelIndex);
    }

    default void rebuildPathAsync(MapSource map, int levelIndex) {
    }

    /** Adds to items whatever lies under the touched position. */
    default void updateItems(List items, OverlayListener position) {
        setListener(items, position);
    }

    default void drawItems(List items, OverlayListener position) {
        updateItems(items, position);
    }

    default void setListener(List items, OverlayListener position) {
        onTrackChanged(items, position);
    }

    default void onTrackChanged(List items, OverlayListener position) {
        onItemsChanged(items, position);
    }

    default void onItemsChanged(List items, OverlayListener position) {
    }

    /** Reads the preferences again. */
    default void refresh() {
        loadPreferences();
        updateBackground();
    }

    default void reset() {
        refresh();
    }

    default void loadPreferences() {
    }

    default void updateBackground() {
    }

    /** Rebuilds what the overlay draws. */
    default void redraw() {
    }

    default void release() {
    }

    default void onStop() {
    }

    /**
     * A touched position: map pixel x/y of the current level, lat/lon, the map pixels per screen
     * pixel (scale) and the view rotation as cos/sin.
     */
    class OverlayListener {
        public final int x;
        public final int y;
        public final double lat;
        public final double lon;
        public final float scale;
        public final float cos;
        public final float sin;
        /** Meters per map pixel at the position. */
        public final double resolution;
        /** When the position is an item of an edited track: that waypoint or that point. */
        public MapOverlayItem wpt;
        public TrackPoint point;

        public OverlayListener(int x, int y, double lat, double lon, float imageZoom, float angle, double resolution) {
            this.x = x;
            this.y = y;
            this.lat = lat;
            this.lon = lon;
            // One screen pixel is 1/imageZoom map pixels: at zoom 2 a 10-pixel radius covers 5.
            this.scale = 1f / imageZoom;
            double rad = Math.toRadians(angle);
            this.cos = (float) Math.cos(rad);
            this.sin = (float) Math.sin(rad);
            this.resolution = resolution;
        }
    }

    /** A touched position used for hit tests of editable items. */
    class TouchArea extends OverlayListener {
        public TouchArea(int x, int y, double lat, double lon, float imageZoom, float angle, double resolution) {
            super(x, y, lat, lon, imageZoom, angle, resolution);
        }
    }
}
