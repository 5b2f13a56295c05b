package unnamed;

import android.graphics.Bitmap;

/**
 * The pool that keeps nothing: each get makes a new bitmap and put recycles the one given back.
 */
public class DefaultBitmapPool implements BitmapPool2 {

    public DefaultBitmapPool() {
    }

    @Override
    public Bitmap get(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config != null ? config : Bitmap.Config.ARGB_8888);
    }

    @Override
    public void put(Bitmap bitmap) {
        bitmap.recycle();
    }
}
