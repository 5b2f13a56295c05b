package unnamed;

import org.mapsforge.core.graphics.TileBitmap;

/**
 * A rendered tile of a render job, as kept in a tile cache: its image, when it was made, whether
 * it has been invalidated, and the cost the scheduler gives it for the current viewport.
 */
public class TaskEntry {
    public final RenderJob job;
    public final TileBitmap bitmap;
    public final long timestamp;
    public boolean invalidated;
    public double cost;

    public TaskEntry(RenderJob job, TileBitmap bitmap) {
        this.job = job;
        this.bitmap = bitmap;
        this.timestamp = System.currentTimeMillis();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isInvalidated() {
        return invalidated;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }
}
