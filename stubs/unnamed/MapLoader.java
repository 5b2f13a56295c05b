/* Stand-in for the Mapbox Maps SDK (renamed): the loader of a map style into the map view; no renderer here, so it loads nothing. */
package unnamed;

public class MapLoader {

	public MapLoader() {
	}
}
