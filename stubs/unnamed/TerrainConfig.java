/* Stand-in for the Mapbox Maps SDK terrain (renamed): the elevation source of the 3D terrain and how much heights are exaggerated. */
package unnamed;

public class TerrainConfig {

	public final String sourceId;
	public double exaggeration = 1;

	public TerrainConfig(String sourceId) {
		this.sourceId = sourceId;
	}

	public void setExaggeration(double exaggeration) {
		this.exaggeration = exaggeration;
	}
}
