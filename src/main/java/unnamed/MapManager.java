package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Pictures for the maps and their items: fetches remote pictures, decodes local ones (SVG too)
 * and keeps recent ones in memory, a sixteenth of the heap at most, freed when memory runs low.
 */
public class MapManager {
	public final LruCache<String, Bitmap> cache;

	public MapManager() {
		int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 16);
		cache = new LruCache<String, Bitmap>(Math.max(kb, 1024)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount() / 1024;
			}
		};
	}

	public static MapManager getInstance() {
		return Aplicacion.instance.getMapManager();
	}

	/**
	 * The picture at url, scaled down to fit maxWidth x maxHeight when both are above 0; null
	 * when it can't be read. With useCache a picture read before is handed out again.
	 */
	public Bitmap getBitmap(String url, Map<String, String> headers, int maxWidth, int maxHeight, boolean useCache) {
		String key = url + "|" + maxWidth + "x" + maxHeight;
		if (useCache) {
			Bitmap b = cache.get(key);
			if (b != null && !b.isRecycled()) return b;
		}
		Bitmap b = null;
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			if (headers != null)
				for (Map.Entry<String, String> h : headers.entrySet())
					con.setRequestProperty(h.getKey(), h.getValue());
			if (con.getResponseCode() / 100 == 2) {
				try (InputStream in = new BufferedInputStream(con.getInputStream())) {
					b = decodeBitmap(in, url.toLowerCase().endsWith(".svg"));
				}
			}
		} catch (Exception e) {
			b = null;
		} finally {
			if (con != null) con.disconnect();
		}
		if (b != null && maxWidth > 0 && maxHeight > 0 && (b.getWidth() > maxWidth || b.getHeight() > maxHeight)) {
			// Keeps the aspect: 400x200 into 100x100 gives 100x50.
			float f = Math.min(maxWidth / (float) b.getWidth(), maxHeight / (float) b.getHeight());
			b = Bitmap.createScaledBitmap(b, Math.max(1, (int) (b.getWidth() * f)), Math.max(1, (int) (b.getHeight() * f)), true);
		}
		if (b != null && useCache) cache.put(key, b);
		return b;
	}

	public Bitmap loadBitmap(String url, Map<String, String> headers, int maxWidth, int maxHeight, boolean useCache) {
		return getBitmap(url, headers, maxWidth, maxHeight, useCache);
	}

	/** Decodes a picture from in, as SVG when svg is set; null when it can't be decoded. */
	public Bitmap decodeBitmap(InputStream in, boolean svg) {
		try {
			if (svg) return SvgDecoder.decode(in, 0f, 0f);
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception ignored) {
			}
		}
	}

	/** Frees the pictures kept in memory. */
	public void clear() {
		cache.evictAll();
	}

	/** Reads the maps again, after a change of the map settings. */
	public void reloadMaps() {
		clear();
		if (Aplicacion.instance.dataStore != null) Aplicacion.instance.dataStore.refreshStores(1);
	}
}
