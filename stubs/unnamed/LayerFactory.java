/* Stand-in for the Mapsforge AndroidUtil layer helpers (renamed): tile caches; vector-map rendering is not available in the stand-in. */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.File;

public final class LayerFactory {

	private LayerFactory() {
	}

	/**
	 * A tile cache in the app's cache folder, named by id, large enough for the screen's tiles
	 * times screenRatio and overdraw.
	 */
	public static TaskManager createTileLayer(Context context, String id, int tileSize, float screenRatio, float overdraw, boolean persistent) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		double across = Math.ceil(dm.widthPixels / (double) tileSize) + 1;
		double down = Math.ceil(dm.heightPixels / (double) tileSize) + 1;
		int capacity = (int) Math.max(4, Math.ceil(across * down * screenRatio * overdraw));
		return new FileTileCache(capacity, new File(context.getCacheDir(), id), GraphicsFactory.INSTANCE, persistent);
	}

	/** Vector maps cannot be drawn by the stand-in: callers fall back to another map. */
	public static MapLayer createLayer(TaskManager cache, Listener2 position, StreamSource map, ThemeSource theme,
			boolean transparent, boolean renderLabels, boolean cacheLabels, Object hillsRenderConfig) {
		throw new UnsupportedOperationException("vector map rendering is not available");
	}
}
