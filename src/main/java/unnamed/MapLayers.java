package unnamed;

/** The tile layers a layer configuration draws on the map. */
public class MapLayers {

	/** One tile layer of a configuration. */
	public static class Layer {
	}
}
