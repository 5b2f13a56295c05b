package unnamed;

/** Options for loading a Mapbox style. */
public class StyleOptions {
	public StyleOptions() {
	}
}
