package unnamed;

import android.app.Application;
import android.os.StrictMode;

/** Debug builds: logs disk and network access on the main thread and leaked resources. */
public final class DebugTools {

	public static void install(Application app) {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedClosableObjects()
				.detectLeakedSqlLiteObjects().penaltyLog().build());
	}
}
