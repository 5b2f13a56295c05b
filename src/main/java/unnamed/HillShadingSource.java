package unnamed;

/**
 * Where hill shading takes its heights (the DEM folder) and how it shades them.
 */
public class HillShadingSource {

    public final DemFolder demFolder;
    public final TileSource shading;
    public final Object graphicFactory;
    public final HgtElevationSource elevation = new HgtElevationSource();

    public HillShadingSource(DemFolder demFolder, TileSource shading, Object graphicFactory) {
        this.demFolder = demFolder;
        this.shading = shading;
        this.graphicFactory = graphicFactory;
    }
}
