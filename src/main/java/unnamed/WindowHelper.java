package unnamed;

import android.view.WindowManager;

/**
 * Window attributes that exist only on newer systems (callers check the version).
 */
public final class WindowHelper {

	private WindowHelper() {
	}

	/** How the window lays out around a display cutout (API 28): 1 is short edges. */
	public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
		params.layoutInDisplayCutoutMode = mode;
	}
}
