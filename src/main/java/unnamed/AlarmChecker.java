package unnamed;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;

/** Whether the app may set exact alarms (from Android 12 the user can withhold it). */
public final class AlarmChecker {

	public static boolean canSchedule(Context context) {
		if (Build.VERSION.SDK_INT < 31) return true;
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		return am != null && am.canScheduleExactAlarms();
	}
}
