package unnamed;

/** Hands the pictures of the Mapbox map to a map layer listener. */
public class ListenerAdapter {
	public final MapLayer.MapLayerListener listener;

	public ListenerAdapter(MapLayer.MapLayerListener listener) {
		this.listener = listener;
	}
}
