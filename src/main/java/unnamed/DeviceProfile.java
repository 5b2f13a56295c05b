package unnamed;

import android.content.res.Configuration;

import com.obdera.oruxmaps.Aplicacion;

/** Whether the device is a large-screen one (tablet): its layouts keep panels beside the map. */
public final class DeviceProfile {

	public static boolean get() {
		int size = Aplicacion.instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
