/* Stand-in for the Mapbox Maps SDK style (renamed): a style made of a base style URI, sources and terrain. */
package unnamed;

import java.util.List;

public class MapStyle {

	public final String uri;
	public final List<SourceSpec> sources;
	public final TerrainConfig terrain;

	public MapStyle(String uri, List<SourceSpec> sources, TerrainConfig terrain) {
		this.uri = uri;
		this.sources = sources;
		this.terrain = terrain;
	}
}
