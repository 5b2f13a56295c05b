package unnamed;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.labels.TileBasedLabelStore;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;

/**
 * Renders map-file tiles with a theme (the served Mapsforge database renderer). The tile cache
 * tells the renderer which neighbouring tiles are drawn already (labels across tile edges); hill
 * shading, when given, is drawn over the tiles.
 */
public class TileRenderer {

    public final DatabaseRenderer renderer;

    public TileRenderer(MapDataReader mapReader, GraphicFactory graphicFactory, TaskManager tileCache, TileBasedLabelStore labelStore,
                        boolean renderLabels, boolean cacheLabels, HillShading hillShading) {
        this.renderer = new DatabaseRenderer(mapReader, graphicFactory, (TileCache) tileCache, labelStore, renderLabels, cacheLabels,
                hillShading == null ? null : hillShading.config);
    }

    public TaskEntry renderTile(RenderJob job) {
        return new TaskEntry(job, renderer.executeJob(job));
    }
}
