/* Stand-in for the Mapsforge map view position (renamed): the centre and zoom of one map view, changed by gestures. */
package unnamed;

public interface Listener2 {

	double getZoom();

	byte getZoomLevel();

	byte getZoomLevelMax();

	byte getZoomLevelMin();

	void setZoom(double zoom);

	/** Zooms by the given number of levels around the pivot set last. */
	void zoomBy(byte levels);

	/** The point that stays in place on the next zoom (null: the centre). */
	void setPivot(Geometry2 pivot);

	/** Moves the centre by the given pixels and zooms by the given levels. */
	void moveCenterAndZoom(double moveHorizontal, double moveVertical, byte zoomLevelDiff);

	/** Moves the centre by the given pixels. */
	void scrollBy(double moveHorizontal, double moveVertical);
}
