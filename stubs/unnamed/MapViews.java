/* Stand-in for the Mapbox Maps SDK view extensions (renamed): the padding of the map's ornaments; the inert view has none to move. */
package unnamed;

import com.mapbox.maps.MapView;

public class MapViews {

	public static final Companion Companion = new Companion();

	public static final class Companion {

		/** Sets the bottom padding of the map's ornaments. */
		public void setZoom(MapView mapView, float bottomPadding) {
		}
	}
}
