/* Stand-in for the Mapbox Maps SDK (renamed): applies the window insets to the map's ornaments; the inert view has nothing to do. */
package unnamed;

import com.mapbox.maps.MapView;

public final class MapViewInsets {

	private MapViewInsets() {
	}

	public static void apply(MapView mapView) {
	}
}
