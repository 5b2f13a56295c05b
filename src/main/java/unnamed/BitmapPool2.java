package unnamed;

import android.graphics.Bitmap;

/**
 * A pool of bitmaps to reuse: get hands out a bitmap of the given size and config, put takes one
 * back.
 */
public interface BitmapPool2 {
    Bitmap get(int width, int height, Bitmap.Config config);

    void put(Bitmap bitmap);
}
