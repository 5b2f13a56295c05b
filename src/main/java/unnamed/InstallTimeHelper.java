package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.UUID;

/** Install facts: install time, device and installation ids, storage migration flag. */
public class InstallTimeHelper {

	private static final String KEY_INSTALLATION_ID = "_installation_id";
	private static final String KEY_MIGRATED = "_a11_mig_for";

	/** First install time in ms, or 0 when unknown. */
	public static long getInstallTime(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			return 0L;
		}
	}

	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null ? id : getInstallationId(context);
	}

	/** A random id made on first use and kept in the preferences. */
	public static synchronized String getInstallationId(Context context) {
		SharedPreferences prefs = PreferenceStore.defaultPrefs();
		String id = prefs.getString(KEY_INSTALLATION_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_INSTALLATION_ID, id).apply();
		}
		return id;
	}

	/** True once the storage migration to scoped storage has run. */
	public static boolean isMigrated(Context context) {
		return PreferenceStore.defaultPrefs().getBoolean(KEY_MIGRATED, false);
	}
}
