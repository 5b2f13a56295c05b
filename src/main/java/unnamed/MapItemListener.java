package unnamed;

import android.location.Location;

import java.util.List;

/**
 * A tool working on the map (route planner and the like): it gets the map's touches and gestures,
 * positions set on the map and location fixes, and offers its items for picking.
 */
public interface MapItemListener {

    void onTouchStart(float x, float y);

    /** True when the tool consumed the gesture. */
    boolean onGesture(boolean multiTouch, float x, float y, float dx, float dy);

    void onGestureEnd();

    void onPinch(float x1, float y1, float x2, float y2);

    void onIdle();

    boolean isScrollable();

    boolean isScrollable2();

    boolean isPanAllowed();

    boolean isInteractive();

    /** A point set on the map (or a fix), with its map pixel position. */
    void onPositionSet(MapOverlayItem point, double lat, double lon, float alt, int[] screen, boolean ui);

    void onLocationChanged(Location location);

    void collectItems(List list, MapContext.TouchArea area);

    /** Height of the tool's panel over the map, in pixels. */
    int getPanelHeight();
}
