package unnamed;

/** Picks the renderer laid over the map view for a map: vector maps or Mapbox styles. */
public class MapLayerProvider {

	public static boolean isMapbox(MapSource map) {
		String style = map.getStyleUrl();
		return style != null && (style.startsWith("mapbox") || style.endsWith(".json"));
	}

	public static MapLayer create(MapSource map) {
		return isMapbox(map) ? new MapboxMapLayer() : new MapTileLayer();
	}

	/** True when layer is not the kind of renderer map needs. */
	public static boolean needsReload(MapSource map, MapLayer layer) {
		return isMapbox(map) ? !(layer instanceof MapboxMapLayer) : !(layer instanceof MapTileLayer);
	}
}
