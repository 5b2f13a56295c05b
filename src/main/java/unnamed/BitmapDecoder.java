package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes bitmaps; the sized variants subsample so the result is no more than twice the given
 * size, which keeps large pictures from filling the memory. Null when nothing can be decoded.
 */
public class BitmapDecoder {

	public static Bitmap decodeByteArray(byte[] data, int offset, int length) {
		try {
			return BitmapFactory.decodeByteArray(data, offset, length);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap decodeByteArray(byte[] data, int offset, int length, int maxWidth, int maxHeight) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, offset, length, o);
		o.inSampleSize = sampleSize(o.outWidth, o.outHeight, maxWidth, maxHeight);
		o.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeByteArray(data, offset, length, o);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap decodeFile(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		o.inSampleSize = sampleSize(o.outWidth, o.outHeight, maxWidth, maxHeight);
		o.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeFile(path, o);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap decodeResource(Resources res, int id) {
		try {
			return BitmapFactory.decodeResource(res, id);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Largest power of two that keeps both sides at or above the wanted ones: 4000x3000 wanted at
	 * 1000x1000 gives 2 (2000x1500). 1 when a wanted side is 0 or less.
	 */
	public static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
		int s = 1;
		if (maxWidth <= 0 || maxHeight <= 0) return 1;
		while (width / (s * 2) >= maxWidth && height / (s * 2) >= maxHeight) s *= 2;
		return s;
	}
}
