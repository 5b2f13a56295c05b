package unnamed;

/**
 * Waits for the style of a Mapbox map layer to load; the layer's callback is then told the layer
 * is ready. Mapbox cannot be had here, so no style ever loads.
 */
public class StyleLoadedListener {
	public final MapboxMapLayer layer;
	public final MapLayer.MapLayerCallback callback;

	public StyleLoadedListener(MapboxMapLayer layer, MapLayer.MapLayerCallback callback) {
		this.layer = layer;
		this.callback = callback;
	}
}
