package unnamed;

import android.provider.Settings;

import com.obdera.oruxmaps.Aplicacion;

/** Whether the user turned animations off in the system settings (animator scale 0). */
public final class DisplayMode {

	public static boolean get() {
		float scale = Settings.Global.getFloat(Aplicacion.instance.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
		return scale == 0f;
	}
}
