/*
 * Starts and stops SMS tracking carried out by a separate app. Each request is an explicit
 * broadcast naming this package and a reply action, and a receiver registered for that action
 * records the answer in the shared config. start checks login, availability and airplane mode,
 * then registers startReceiver and sets sosRunning at once; a reply saying the service did not
 * start reverses that and unregisters. stop unregisters startReceiver if still active, then
 * registers stopReceiver, which unregisters itself after its first reply.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityDialog;
import com.obdera.oruxmapsbeta.R;

public class SmsTrackingController {

	public final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The reply's "can" extra updates whether the feature is available; errors from
			// unregistering, such as for a receiver no longer registered, are ignored.
			Aplicacion.instance.config.sosAvailable = intent.getBooleanExtra("can", false);
			try {
				Aplicacion.instance.unregisterReceiver(this);
			} catch (Exception e) {
				// ignored
			}
		}
	};

	public final BroadcastReceiver startReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Aplicacion.instance.config.sosAvailable = intent.getBooleanExtra("can", false);
			boolean started = intent.getBooleanExtra("started", false);
			boolean fired = intent.getBooleanExtra("fired", false);
			// A reply reporting a successful start leaves the receiver registered, so later
			// replies with the same action are still seen.
			if (!started) {
				Aplicacion.instance.config.sosRunning = false;
				SmsTrackingController.setActive(SmsTrackingController.this, false);
				try {
					Aplicacion.instance.unregisterReceiver(this);
				} catch (Exception e) {
					// ignored
				}
				// Posts a SERVICIO event to progressNotifier once the running state has been
				// reset.
				Aplicacion.instance.progressNotifier.post(new GeofenceEvent(GeofenceEvent.Type.SERVICIO));
			}
		}
	};

	public boolean active = false;

	public static void setActive(SmsTrackingController controller, boolean active) {
		controller.active = active;
	}

	public boolean isRunning() {
		return Aplicacion.instance.config.sosRunning;
	}

	public boolean start() {
		if (!Aplicacion.instance.getAccount().isLogged()) {
			Aplicacion.instance.showMessage(R.string.not_logg, 0, 3);
			return false;
		}
		if (!Aplicacion.instance.config.sosAvailable) {
			Aplicacion.instance.showMessage(R.string.err_sos3, 0, 3);
			return false;
		}
		if (PermissionHelper.isAirplaneModeOn(Aplicacion.instance)) {
			Intent i = new Intent(Aplicacion.instance, ActivityDialog.class);
			i.putExtra("dialogo", 1);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Aplicacion.instance.startActivity(i);
			Aplicacion.instance.showMessage(R.string.error_airplane, 0, 3);
			return false;
		}
		IntentFilter myFilter = new IntentFilter("com.obdera.oruxmaps.SMS_START");
		active = true;
		// From API level TIRAMISU the export flag is passed; exporting lets the reply broadcast
		// from the other app reach the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			Aplicacion.instance.registerReceiver(startReceiver, myFilter, Context.RECEIVER_EXPORTED);
		} else {
			Aplicacion.instance.registerReceiver(startReceiver, myFilter);
		}
		Intent iInt =  new Intent("com.oruxsos.INTENT_SEND_SMS");
		// setPackage makes the broadcast explicit to one app, and the "action" extra names the
		// action it should reply with.
		iInt.setPackage("com.obdera.oruxsos");
		iInt.putExtra("package", Aplicacion.instance.getPackageName());
		iInt.putExtra("action", "com.obdera.oruxmaps.SMS_START");
		iInt.putExtra("what", "start");
		Aplicacion.instance.sendBroadcast(iInt);
		// Set before any reply arrives; startReceiver clears it if the reply says the service did
		// not start.
		Aplicacion.instance.config.sosRunning = true;
		return true;
	}

	public void stop() {
		// active guards the unregister so a startReceiver that was never registered is not
		// removed; any failure is still ignored.
		if (active) {
			try {
				Aplicacion.instance.unregisterReceiver(startReceiver);
			} catch (Exception e) {
				// ignored
			}
		}
		active = false;
		IntentFilter myFilter = new IntentFilter("com.obdera.oruxmaps.SMS_STOP");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			Aplicacion.instance.registerReceiver(stopReceiver, myFilter, Context.RECEIVER_EXPORTED);
		} else {
			Aplicacion.instance.registerReceiver(stopReceiver, myFilter);
		}
		Intent iInt =  new Intent("com.oruxsos.INTENT_SEND_SMS");
		iInt.setPackage("com.obdera.oruxsos");
		iInt.putExtra("package", Aplicacion.instance.getPackageName());
		iInt.putExtra("action", "com.obdera.oruxmaps.SMS_STOP");
		iInt.putExtra("what", "stop");
		Aplicacion.instance.sendBroadcast(iInt);
		Aplicacion.instance.config.sosRunning = false;
	}
}
