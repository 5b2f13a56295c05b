package unnamed;

/**
 * Keeps the map inside an area and a range of zooms (log2 scale) while it is set on the map
 * controller, and follows the cursor, the rotation and the zoom of the view.
 */
public interface CursorTracker {

	/** True when the map may not be dragged past its top and bottom edges. */
	boolean isLimited();

	/** True when the point may be the center at level index levelIndex. */
	boolean contains(double lat, double lon, int levelIndex, ItemVertex level);

	/** Size of the area, in meters, the view must at most show across. */
	float getScale();

	double getMinLogZoom();

	double getMaxLogZoom();

	void onCursorMove(float relativeY);

	void onRotate(float angle);

	void onZoomChanged(double logZoom);

	void update(double lat, double lon, double logZoom, float angle, int levelIndex, ItemVertex level);
}
