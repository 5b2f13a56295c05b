package unnamed;

import java.security.MessageDigest;

/**
 * One tile to render from a map file with a theme and display settings; it is also the key of
 * the rendered tile in the tile cache.
 */
public class RenderJob implements CacheKey {

    public final Task task;
    public final MapDataReader mapReader;
    public final ThemeLoadTask theme;
    public final Request displayModel;
    public final float textScale;
    public final boolean transparent;
    public final boolean labelsOnly;

    public RenderJob(Task task, MapDataReader mapReader, ThemeLoadTask theme, Request displayModel, float textScale, boolean transparent, boolean labelsOnly) {
        this.task = task;
        this.mapReader = mapReader;
        this.theme = theme;
        this.displayModel = displayModel;
        this.textScale = textScale;
        this.transparent = transparent;
        this.labelsOnly = labelsOnly;
    }

    @Override
    public void updateDigest(MessageDigest digest) {
        digest.update(toString().getBytes(UTF8));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RenderJob)) return false;
        RenderJob r = (RenderJob) o;
        return task.equals(r.task) && textScale == r.textScale && transparent == r.transparent && labelsOnly == r.labelsOnly
                && mapReader == r.mapReader && theme == r.theme;
    }

    @Override
    public int hashCode() {
        return (task.hashCode() * 31 + Float.floatToIntBits(textScale)) * 31 + (transparent ? 1 : 0);
    }

    @Override
    public String toString() {
        return task + "/" + textScale + "/" + transparent + "/" + labelsOnly;
    }
}
