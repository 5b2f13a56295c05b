/* Stand-in for the Mapbox Maps SDK (renamed): starts the map view's renderer; the inert view has nothing to do. */
package unnamed;

import com.mapbox.maps.MapView;

public final class MapStarter {

	private MapStarter() {
	}

	public static void start(MapView mapView) {
	}
}
