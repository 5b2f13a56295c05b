/*
 * Posts one high-priority alarm notification. Tapping it, or the full-screen intent, starts
 * ActivityMap2 with the boolean extra "weakup" set to true. A given image becomes the large icon.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsbeta.R;

/**
 * From Android 10 a background app may not open its screen, so a wake-up (an alarm reached) is
 * shown as a high-priority notification that opens the main screen.
 */
public final class WakeupNotifier {

	/**
	 * Serves as both the PendingIntent request code and the notification id, so each call replaces
	 * the notification that is showing.
	 */
	public static final int NOTIFICATION_ID = 4711;

	public static void showNotification(String msg, Bitmap image) {
		Aplicacion app = Aplicacion.instance;
		Intent intent = new Intent(app, ActivityMap2.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("weakup", true);
		// NEW_TASK is needed because the activity is started from the application context, not
		// from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with this request
		// code. FLAG_IMMUTABLE is mandatory for apps targeting Android 12 and later.
		PendingIntent pi = PendingIntent.getActivity(app, NOTIFICATION_ID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(app, "channel_02")
				.setSmallIcon(R.drawable.botones_orux)
				.setContentTitle(app.getString(R.string.app_name))
				.setContentText(msg)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setCategory(NotificationCompat.CATEGORY_ALARM)
				.setAutoCancel(true)
				.setContentIntent(pi)
				.setFullScreenIntent(pi, true);
		if (image != null) builder.setLargeIcon(image);
		NotificationManager man = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Nothing is posted when the system service is unavailable.
		if (man != null) man.notify(NOTIFICATION_ID, builder.build());
	}
}
