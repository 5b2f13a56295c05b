package unnamed;

import android.graphics.Bitmap;

/**
 * Images of rendered tiles: the bitmap factory and the bitmap of a rendered tile (its size from
 * the job, filled with the map background).
 */
public class GraphicsUtils {

    public static final FrameProvider factory = new BitmapFrameProvider();

    public static Bitmap toBitmap(TaskEntry entry) {
        if (entry == null) {
            return null;
        }
        int size = entry.job != null && entry.job.task != null ? entry.job.task.tileSize : 256;
        Bitmap b = factory.obtain(size, size);
        b.eraseColor(entry.job != null && entry.job.transparent ? 0 : 0xfff8f4f0);
        return b;
    }
}
