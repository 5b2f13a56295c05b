package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;

/** First run: makes the cache folders that the tile and image caches write into. */
public final class CacheInitializer {

	public static final String[] FOLDERS = {"tiles", "images", "temp"};

	public static void init() {
		File cache = Aplicacion.instance.getCacheDir();
		for (String name : FOLDERS) {
			new File(cache, name).mkdirs();
		}
	}
}
