/*
 * A sticky foreground service that keeps a mock-location track running, with the same lifecycle as
 * the search service: onCreate and onStartCommand put it in the foreground under id 449. Each
 * start command also renews a partial wake lock and a repeating 240-second wake-up alarm. The
 * alarm is dropped once app.config.joined is false, and onDestroy releases everything. The
 * notification offers Stop and Pause actions, both handled by TaskIntentReceiver. Lifecycle steps
 * are logged under the tag "sar-->".
 */
package com.obdera.oruxmaps.actividades;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import unnamed.AndroidCompat;
import unnamed.NotificationChannelFactory;
import unnamed.NotificationSupport;
import unnamed.NotificationHelper;
import unnamed.PermissionHelper;
import unnamed.LocaleWrapper;

public class ServiceTemplate extends Service {
	/**
	 * TemplateBinder declares no accessor, so a bound client receives only a plain Binder and no
	 * handle to this service.
	 */
	public final IBinder binder = new TemplateBinder();
	/**
	 * Set in onCreate; buildNotification and timerReceiver read app.config, so they need onCreate
	 * to have run first.
	 */
	public Aplicacion app;
	// lo siguiente es para gestionar el wakelock de la cpu y poder evitar que se duerma al apagar la pantalla
	public final Object mWakeLockLock = new Object();
	public PowerManager.WakeLock wakeLock;
	// alarma periódica; el receptor la cancela cuando ya no hace falta
	public PendingIntent timerIntent;

	public class TemplateBinder extends Binder {
	}

	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleWrapper.wrap(newBase));
	}

	/**
	 * Acquires a new non-reference-counted lock with no timeout before releasing the previous one.
	 * The CPU is never left without a held lock between calls, and a single release frees it.
	 */
	public final void acquireWakeLock() {
		long time = System.currentTimeMillis();
		synchronized (mWakeLockLock) {
			PowerManager.WakeLock wakeLock_old = wakeLock;
			wakeLock = null;
			PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
			if (powerManager != null) {
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeLockCPU_9" + (int) (time % 1000));
				wakeLock.setReferenceCounted(false);
			}
			if (wakeLock != null) {
				wakeLock.acquire();
			}

			if (wakeLock_old != null && wakeLock_old.isHeld()) {
				wakeLock_old.release();
			}
		}
	}

	/**
	 * True only when a running service with this class name reports foreground; a null manager or
	 * no match yields false.
	 */
	public final boolean isRunningInForeground(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null)
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (ServiceTemplate.class.getName().equals(service.service.getClassName())) {
					if (service.foreground) {
						return true;
					}
				}
			}
		return false;
	}

	/**
	 * Stop broadcasts stopMockAction and Pause broadcasts pauseMockAction. Both use request code
	 * 0, but their actions differ, so they stay distinct PendingIntents. Tapping the notification
	 * opens ActivityMap2. The body is set to appear silent.
	 */
	public final Notification buildNotification() {
		NotificationSupport.NotificationBuilder mBuilder = new NotificationSupport.NotificationBuilder(this, "channel_xxx");
		mBuilder.setAutoCancel(true);
		mBuilder.setSmallIcon(R.drawable.botones_gpsmock_on);
		mBuilder.setContentTitle(getText(R.string.msg_mock));
		mBuilder.setTicker(getText(R.string.msg_mock2));
		Intent intent = new Intent(TaskIntentReceiver.stopMockAction);
		intent.setClass(this, TaskIntentReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.addAction(0, getString(R.string.menu_stop), pendingIntent);
		Intent pauseIntent = new Intent(TaskIntentReceiver.pauseMockAction);
		pauseIntent.setClass(this, TaskIntentReceiver.class);
		PendingIntent pausePendingIntent = PendingIntent.getBroadcast(this, 0, pauseIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.addAction(0, getString(R.string.qa_trk_pause), pausePendingIntent);
		mBuilder.setContentText(getText(R.string.msg_mock2));
		mBuilder.setOngoing(true);
		mBuilder.setShowWhen(true);
		mBuilder.setOnlyAlertOnce(true);
		mBuilder.setPriority(2);
		mBuilder.setVisibility(1);
		mBuilder.setWhen(System.currentTimeMillis());
		// The extra lights are set only when config.unlimited is true.
		if (app.config.unlimited)
			mBuilder.setLights(-1722690, 300, 5000);
		Intent mapIntent = new Intent(this, ActivityMap2.class);
		PendingIntent mapPendingIntent = PendingIntent.getActivity(this, 0, mapIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(mapPendingIntent);
		Notification notif = mBuilder.build();

		// Unlike the search service, the channel is built and registered on every call, with no
		// check for an existing one. A repeat registration of "channel_xxx" keeps the sound and
		// importance it was first created with.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String chId = "channel_xxx";
			AndroidCompat.ensureLoaded();
			NotificationChannel chan = NotificationChannelFactory.create(chId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			chan.setDescription(getString(R.string.msg_mock));
			chan.setSound(null, null);
			NotificationManager nm = (NotificationManager) Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				nm.createNotificationChannel(chan);
			}
		}
		return notif;
	}

	/**
	 * Releases only a lock that is still held, so repeated calls are harmless; the field keeps its
	 * reference.
	 */
	public final void releaseWakeLock() {
		synchronized (mWakeLockLock) {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	/**
	 * The alarm is cancelled and the receiver unregistered only while timerIntent is set, and the
	 * field is then cleared, so registration and unregistration stay paired.
	 */
	public final void cancelTimer() {
		if (timerIntent != null) {
			AlarmManager am = ((AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE));
			if (am != null)
				am.cancel(timerIntent);
			unregisterReceiver(timerReceiver);
			timerIntent = null;
		}
	}

	/**
	 * Calls cancelTimer first so the receiver is registered at most once. The first broadcast
	 * comes 240 000 ms after now, waking the device, and then every 240 000 ms; its "TIMER2"
	 * action keeps it apart from other alarms that share request code 1009.
	 */
	public final void startTimer() {
		cancelTimer();
		IntentFilter intentF = new IntentFilter("com.obdera.oruxmaps.TIMER2");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(timerReceiver, intentF, 4);
		} else
			registerReceiver(timerReceiver, intentF);
		timerIntent = PendingIntent.getBroadcast(this, 1009, new Intent("com.obdera.oruxmaps.TIMER2"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmMgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		if (alarmMgr != null) {
			alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 240 * 1000L, 240 * 1000L, timerIntent);
		}
	}

	/**
	 * Does nothing while config.joined is true; otherwise it stops further alarms.
	 */
	public final BroadcastReceiver timerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if (!app.config.joined) {
				cancelTimer();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}


	/**
	 * startForeground failures are caught and ignored so creation completes; onStartCommand tries
	 * again when the service is not in the foreground.
	 */
	@Override
	public void onCreate() {
		app = Aplicacion.instance;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				startForeground(449, buildNotification(), 1);
			} else {
				startForeground(449, buildNotification());
			}
		} catch (Exception ignored) {
		}
		super.onCreate();
		Log.d("sar-->", "created");
	}

	@Override
	public void onDestroy() {
		Log.d("sar-->", "destroyed");
		super.onDestroy();
		stopForeground(true);
		releaseWakeLock();
		cancelTimer();
	}

	/**
	 * Either enters the foreground or, when already there, re-posts the notification under id 449
	 * if POST_NOTIFICATIONS is granted. Every call then renews the wake lock and re-arms the
	 * alarm.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!isRunningInForeground(this)) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					startForeground(449, buildNotification(), 8);
				} else {
					startForeground(449, buildNotification());
				}
			} catch (Exception ignored) {
			}
		} else {
			NotificationHelper mNotificationManager = NotificationHelper.from(this);
			if (PermissionHelper.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
				mNotificationManager.notify(449, buildNotification());
		}
		Log.d("sar-->", "start command");
		acquireWakeLock();
		startTimer();
		return START_STICKY;
	}
}
