package unnamed;

/** Told when the style of a Mapbox layer was loaded again. */
public class StyleReloadListener {
	public final MapboxMapLayer layer;

	public StyleReloadListener(MapboxMapLayer layer) {
		this.layer = layer;
	}
}
