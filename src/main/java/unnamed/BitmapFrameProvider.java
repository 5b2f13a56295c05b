/*
 * Allocates a fresh ARGB_8888 bitmap for every requested frame; nothing is pooled or reused.
 */
package unnamed;

import android.graphics.Bitmap;

/**
 * Frames as new ARGB bitmaps.
 */
public class BitmapFrameProvider implements FrameProvider {

    public BitmapFrameProvider() {
    }

    @Override
    public Bitmap obtain(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }
}
