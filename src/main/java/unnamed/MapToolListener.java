package unnamed;

import android.location.Location;

/**
 * A tool working on the map (drawing shapes, picking points): the map tells it of touches, drags,
 * taps and location fixes, and asks what the tool lets the map do meanwhile. Every call has a
 * default, so a tool implements only what it handles; by default the map may still be panned,
 * zoomed and turned, and the tool takes no touches, items or gestures.
 */
public interface MapToolListener {

	default boolean acceptsTouch() {
		return false;
	}

	default boolean acceptsItems() {
		return false;
	}

	default boolean acceptsGestures() {
		return false;
	}

	default boolean allowsPan() {
		return true;
	}

	default boolean isZoomable() {
		return true;
	}

	default boolean isRotatable() {
		return true;
	}

	default boolean isDraggable() {
		return false;
	}

	default boolean canDraw() {
		return false;
	}

	/** A drag of the map; true when the tool used it. */
	default boolean onDrag(boolean finalPan, float totalDeltaX, float totalDeltaY, float localDeltaX, float localDeltaY) {
		return false;
	}

	/** A dragged item moved from old to new view pixels. */
	default void onDrag(float oldX, float oldY, float newX, float newY) {
	}

	default void onDragEnd() {
	}

	default void onPress(float x, float y) {
	}

	default void onMove(float x, float y) {
	}

	/** The finger left the screen; true when the tool used it. */
	default boolean onTouchUp(boolean wasDragging, float x, float y, float velocityX, float velocityY) {
		return false;
	}

	default void onScroll(float x, float y, float mapX, float mapY) {
	}

	default void onLongPress() {
	}

	/** A tap on the map, on item (or null) at lat, lon, with the elevation and view pixel. */
	default void onTap(MapOverlayItem item, double lat, double lon, float elevation, int[] point, boolean loose) {
	}

	/** A point added to what the tool builds. */
	default void onPointAdded(MapOverlayItem item, double x, double y, float metersPerPixel, int[] point, boolean wasDragging) {
	}

	default void onItemSelected(MapOverlayItem item) {
	}

	default void onSelectionChanged(MapOverlayItem item) {
	}

	default void onLocationChanged(Location location) {
	}

	default void onReset() {
	}

	default void onDetach() {
	}
}
