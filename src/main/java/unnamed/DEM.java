package unnamed;

/** The elevation model of the app: heights read from the .HGT tiles of the DEM folder. */
public class DEM {

	public final HgtElevationSource source;

	public DEM(HgtElevationSource source) {
		this.source = source;
	}

	public static DEM create() {
		return new DEM(new HgtElevationSource());
	}
}
