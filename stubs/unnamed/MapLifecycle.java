/* Stand-in for the Mapbox Maps SDK (renamed): destroys the map view's renderer; the inert view has nothing to do. */
package unnamed;

import com.mapbox.maps.MapView;

public final class MapLifecycle {

	private MapLifecycle() {
	}

	public static void destroy(MapView mapView) {
	}
}
