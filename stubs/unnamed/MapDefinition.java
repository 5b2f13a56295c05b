/* Stand-in for a Mapsforge online tile source (renamed): its name and zoom range; the stand-in downloads no tiles. */
package unnamed;

public class MapDefinition extends Settings2 {

	/** The map used when no local map covers a place. */
	public static final MapDefinition DEFAULT = new MapDefinition("default", 0, 18);

	public String name;

	public MapDefinition(String name, int minZoom, int maxZoom) {
		super(name, minZoom, maxZoom, 0, 4);
		this.name = name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public byte getMinZoom() {
		return (byte) getMinLevel();
	}

	public byte getMaxZoom() {
		return (byte) getMaxLevel();
	}
}
