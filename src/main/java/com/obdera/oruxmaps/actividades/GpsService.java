package com.obdera.oruxmaps.actividades;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import com.obdera.oruxmaps.mapas.TrackLogger;

/**
 * Keeps the old main screen's (ActivityMap) track log going while the screen is away: the log
 * itself is kept by the TrackLogger; this service holds the CPU awake meanwhile. ActivityMap
 * starts and binds it when logging starts, and binds it to switch logging off.
 */
public class GpsService extends Service {

	public class LocalBinder extends Binder {
		public GpsService getService() {
			return GpsService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private PowerManager.WakeLock wakeLock;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Logging on: the TrackLogger logs (started here with the screen's settings when it is not
	 * logging yet) and the CPU stays awake. The heart-rate log is kept by the screen's HeartLogger.
	 */
	public void activaLogging(boolean gpsExterno, boolean pulsometro, long autoTime, float autoDist) {
		TrackLogger logger = TrackLogger.getTrackLogger();
		if (!logger.isLogging())
			logger.empiezaTracking(gpsExterno, 0, null, autoTime, autoDist);
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "oruxmaps:gpsservice");
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	/** Logging off: the CPU may sleep again (the screen stops the TrackLogger itself). */
	public void desactivaLogging() {
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}

	@Override
	public void onDestroy() {
		desactivaLogging();
		super.onDestroy();
	}
}
