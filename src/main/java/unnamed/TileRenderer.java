package unnamed;

/**
 * Renders map-file tiles with a theme (inert here: the map data is not drawn; a rendered tile is
 * the background of the tile). Keeps the map, cache and hill shading it was made with.
 */
public class TileRenderer {

    public final MapDataReader mapReader;
    public final Object graphicFactory;
    public final TaskManager tileCache;
    public final Object labelStore;
    public final boolean renderLabels;
    public final boolean cacheLabels;
    public final HillShading hillShading;

    public TileRenderer(MapDataReader mapReader, Object graphicFactory, TaskManager tileCache, Object labelStore,
                        boolean renderLabels, boolean cacheLabels, HillShading hillShading) {
        this.mapReader = mapReader;
        this.graphicFactory = graphicFactory;
        this.tileCache = tileCache;
        this.labelStore = labelStore;
        this.renderLabels = renderLabels;
        this.cacheLabels = cacheLabels;
        this.hillShading = hillShading;
    }

    public TaskEntry renderTile(RenderJob job) {
        return new TaskEntry(job);
    }
}
