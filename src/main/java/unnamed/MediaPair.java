/*
 * Immutable pairing of a MapboxMapLayer with a MapLayer callback.
 */
package unnamed;

public final class MediaPair {

	public final MapboxMapLayer spec;

	public final MapLayer.MapLayerCallback options;

	public MediaPair(MapboxMapLayer spec, MapLayer.MapLayerCallback options) {

		this.spec = spec;
		this.options = options;
	}

}
