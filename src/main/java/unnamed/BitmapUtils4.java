package unnamed;

import android.graphics.Bitmap;

/** Creating and freeing bitmaps without failing on low memory. */
public class BitmapUtils4 {

	/** A new bitmap, or null when there is no memory for it. */
	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		try {
			return Bitmap.createBitmap(width, height, config);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static void recycle(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
	}
}
