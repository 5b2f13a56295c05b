package unnamed;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.renderer.RendererJob;

import java.security.MessageDigest;

/**
 * One tile to render from a map file with a theme and display settings (a Mapsforge renderer
 * job); it is also the key of the rendered tile in the tile cache.
 */
public class RenderJob extends RendererJob implements CacheKey {

    public final Task task;

    public RenderJob(Task task, MapDataReader mapReader, ThemeLoadTask theme, Request displayModel, float textScale, boolean transparent, boolean labelsOnly) {
        super(new Tile(task.tileX, task.tileY, task.zoom, task.tileSize), mapReader, theme.renderThemeFuture, displayModel.getDisplayModel(),
                textScale, transparent, labelsOnly);
        this.task = task;
    }

    @Override
    public void updateDigest(MessageDigest digest) {
        digest.update(toString().getBytes(UTF8));
    }

    @Override
    public String toString() {
        return task + "/" + textScale + "/" + hasAlpha + "/" + labelsOnly;
    }
}
