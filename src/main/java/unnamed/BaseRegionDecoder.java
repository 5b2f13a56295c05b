package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

/**
 * Decoder of parts of a large image file (a map image): load() reads its size, then regions are
 * decoded on demand.
 */
public abstract class BaseRegionDecoder {

	public final String path;

	public BaseRegionDecoder(String path) {
		this.path = path;
	}

	/** Reads the image's size, now (sync) or in the background; sample allows a reduced size. */
	public abstract boolean load(boolean sync, boolean sample);

	public abstract void cancel();

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract Bitmap decodeRegion(Rect region, BitmapFactory.Options options);

	public abstract Bitmap decodeFull();

	/** The square of side (end - y) pixels at x, y, cut at the image's edges. */
	public abstract Bitmap decodeSubRegion(int x, int y, int margin, int end);
}
