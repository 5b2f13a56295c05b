/* Stand-in for the Mapsforge Android bitmap (renamed): a marker image. */
package unnamed;

import android.graphics.Bitmap;

public class MarkerIcon {

	public final Bitmap bitmap;

	public MarkerIcon(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getHeight() {
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	public int getWidth() {
		return bitmap == null ? 0 : bitmap.getWidth();
	}
}
