package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Alert sounds: a configured sound (a ringtone URI or file path; null for the default), or the
 * system default sound of a kind (2 notification, 3 alarm, other values the ringtone); with the
 * voice and alarm settings "volume_max" and "app_vibrate", at full volume and with a vibration.
 */
public class AlertUtils {

	private static Ringtone current;
	private static Dialog dialog;
	private static final Handler handler = new Handler(Looper.getMainLooper());
	/** Puts back the volume an alert at full volume raised, while its 5 s last; else null. */
	private static Runnable restore;

	/** Plays the sound, or the default notification sound when it is null or empty. */
	public static synchronized void play(String sound) {
		if (sound == null || sound.isEmpty()) {
			playDefault(2);
			return;
		}
		Uri uri = sound.contains("://") ? Uri.parse(sound) : Uri.fromFile(new java.io.File(sound));
		start(uri);
	}

	public static synchronized void playDefault(int kind) {
		int type = kind == 3 ? RingtoneManager.TYPE_ALARM
				: kind == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_RINGTONE;
		start(RingtoneManager.getDefaultUri(type));
	}

	private static void start(Uri uri) {
		if (uri == null) return;
		if (current != null && current.isPlaying()) current.stop();
		current = RingtoneManager.getRingtone(Aplicacion.instance, uri);
		if (current != null) {
			// "volume_max" (config.cancelable): the sound at full volume for 5 s, then as it was
			if (Aplicacion.instance.config.cancelable) {
				if (restore != null) { handler.removeCallbacks(restore); restore.run(); }
				final AudioManager am = (AudioManager) Aplicacion.instance.getSystemService(Context.AUDIO_SERVICE);
				final int stream = current.getStreamType(), previous = am.getStreamVolume(stream);
				am.setStreamVolume(stream, am.getStreamMaxVolume(stream), 0);
				handler.postDelayed(restore = () -> { synchronized (AlertUtils.class) { am.setStreamVolume(stream, previous, 0); restore = null; } }, 5000);
			}
			current.play();
		}
		// "app_vibrate" (config.enforced): the phone vibrates with the alert
		Vibrator vibrator = (Vibrator) Aplicacion.instance.getSystemService(Context.VIBRATOR_SERVICE);
		if (Aplicacion.instance.config.enforced && vibrator != null) vibrator.vibrate(new long[]{100, 100, 100, 100}, -1);
	}

	public static void playAlarm(String sound) {
		play(sound);
	}

	public static void playAlert(String sound) {
		play(sound);
	}

	public static void playAlert(int kind) {
		playDefault(kind);
	}

	public static void playSound(String sound) {
		play(sound);
	}

	public static void show(String sound) {
		play(sound);
	}

	public static void trigger(String sound) {
		play(sound);
	}

	/** The dialog an alert is shown in, or null to forget it (it is dismissed). */
	public static synchronized void setDialog(Dialog d) {
		if (dialog != null && dialog != d && dialog.isShowing()) dialog.dismiss();
		dialog = d;
	}
}
