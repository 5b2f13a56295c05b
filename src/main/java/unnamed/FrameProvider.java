package unnamed;

import android.graphics.Bitmap;

/**
 * Gives bitmaps to draw frames (tiles, images) into.
 */
public interface FrameProvider {

    Bitmap obtain(int width, int height);
}
