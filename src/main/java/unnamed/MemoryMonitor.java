package unnamed;

import android.content.ComponentCallbacks2;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Watches the heap: when the system asks the app to trim memory, or less than the reserve given
 * at start is left, the map's bitmap cache is emptied.
 */
public final class MemoryMonitor {

	public static long reserve;
	public static int lastLevel;

	public static void init(long reserveBytes) {
		reserve = reserveBytes;
	}

	public static void onTrimMemory(int level) {
		lastLevel = level;
		Runtime rt = Runtime.getRuntime();
		long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
		if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW || free < reserve) {
			Aplicacion.instance.getMapManager().clear();
		}
	}
}
