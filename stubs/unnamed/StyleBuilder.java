/* Stand-in for the Mapbox Maps SDK style builder (renamed): collects the sources and terrain of a style. */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class StyleBuilder {

	private final String uri;
	private final List<SourceSpec> sources = new ArrayList<>();
	private TerrainConfig terrain;

	public StyleBuilder(String uri) {
		this.uri = uri;
	}

	public void addSource(SourceSpec source) {
		sources.add(source);
	}

	public void setTerrain(TerrainConfig terrain) {
		this.terrain = terrain;
	}

	public MapStyle build() {
		return new MapStyle(uri, new ArrayList<>(sources), terrain);
	}
}
