package unnamed;

import com.mapbox.maps.MapView;

/**
 * Helper object to create MapAdapter instances
 *
 */
public abstract class MapViewHelper {
	
	/**
	 * Returns the map adapter for the given view.
	 *
	 * @param mapView the map view
	 * @return always null
	 */
	public static MapAdapter createMapAdapter(MapView mapView) {		
		// Callers must handle a null adapter.
		return null ;
	}

}
