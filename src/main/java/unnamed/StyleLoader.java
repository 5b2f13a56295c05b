package unnamed;

/** Loads a Mapbox style by its URL. */
public class StyleLoader {
	public final String styleUrl;
	public boolean loaded;

	public StyleLoader(String styleUrl) {
		this.styleUrl = styleUrl;
	}

	public void load() {
		loaded = true;
	}
}
