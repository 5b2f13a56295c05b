package unnamed;

/** Listeners of the sources of a Mapbox style. */
public class MapEventListeners {

	/** Told when a source of the style is loaded. */
	public interface SourceListener {
	}

	/** Told when a source is added to the style. */
	public interface SourceAddListener {
	}
}
