package unnamed;

/**
 * Limits of the map on a screen that keeps it inside an area and a range of zooms, under the
 * names the map controller of the other screens uses: the same limits as a CursorTracker.
 */
public interface Constraints extends CursorTracker {

	default boolean isEnabled() {
		return isLimited();
	}

	default boolean allowsPosition(double lat, double lon, int levelIndex, ItemVertex level) {
		return contains(lat, lon, levelIndex, level);
	}

	default float getBaseScale() {
		return getScale();
	}

	default double getMinZoomLevel() {
		return getMinLogZoom();
	}

	default double getMaxZoomLevel() {
		return getMaxLogZoom();
	}

	default void applyRotation(float angle) {
		onRotate(angle);
	}

	default void applyZoom(double logZoom) {
		onZoomChanged(logZoom);
	}
}
