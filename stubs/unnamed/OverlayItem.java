/* Stand-in for the Mapsforge Marker (renamed): an icon at a position, shifted by a pixel offset. */
package unnamed;

public class OverlayItem {

	public final LatLon position;
	public final MarkerIcon icon;
	public final int horizontalOffset;
	public final int verticalOffset;

	public OverlayItem(LatLon position, MarkerIcon icon, int horizontalOffset, int verticalOffset) {
		this.position = position;
		this.icon = icon;
		this.horizontalOffset = horizontalOffset;
		this.verticalOffset = verticalOffset;
	}
}
