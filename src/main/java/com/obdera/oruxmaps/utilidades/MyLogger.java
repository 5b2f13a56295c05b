package com.obdera.oruxmaps.utilidades;

import android.util.Log;

/**
 * Start-up trace of the older screens: each message goes to the system log under "oruxmaps".
 */
public class MyLogger {
	private static final MyLogger INSTANCE = new MyLogger();

	private MyLogger() {
	}

	public static MyLogger getLogger() {
		return INSTANCE;
	}

	public void log(String message) {
		Log.d("oruxmaps", message.trim());
	}
}
