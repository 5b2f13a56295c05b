package unnamed;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

/**
 * Locks an activity to the orientation it shows now (while a long task or its progress dialog
 * runs, or where a screen must not rotate); the callers use several names for it.
 */
public class ActivityUtils {

	public static void lockOrientation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int orientation;
		if (landscape) {
			orientation = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90
					? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		} else {
			orientation = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270
					? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		}
		activity.setRequestedOrientation(orientation);
	}

	public static void applyDefaults(Activity activity) {
		lockOrientation(activity);
	}

	public static void applyWindowStyle(Activity activity) {
		lockOrientation(activity);
	}

	public static void configureActivity(Activity activity) {
		lockOrientation(activity);
	}

	public static void init(Activity activity) {
		lockOrientation(activity);
	}

	public static void setUp(Activity activity) {
		lockOrientation(activity);
	}
}
