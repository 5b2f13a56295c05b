package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;

/**
 * First run: the cache folder starts empty (clear) and the chosen settings profile is recorded as
 * the one in use (apply), so the next start loads it.
 */
public final class CacheConfig {

	public static final String KEY_PROFILE = "current_profile";

	public static void clear() {
		deleteContents(Aplicacion.instance.getCacheDir());
	}

	public static void apply(String profile) {
		PreferenceStore.defaultPrefs().edit().putString(KEY_PROFILE, profile == null ? "" : profile).apply();
	}

	private static void deleteContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) deleteContents(f);
			f.delete();
		}
	}
}
