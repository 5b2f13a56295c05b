package unnamed;

import android.graphics.Bitmap;

/**
 * Frees a bitmap's pixels once it is no longer drawn.
 */
public final class BitmapRecycler {

    private BitmapRecycler() {
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }
}
