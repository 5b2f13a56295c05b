package com.obdera.oruxmaps.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started when a wearable companion app is installed. The link to the watch goes through Play
 * services' wearable layer, which can't be had here, so the service only stays available for it.
 */
public class WearableMobileListenerService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
