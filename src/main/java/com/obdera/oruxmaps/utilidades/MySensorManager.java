/*
 * Shares one instance that passes OrientationSensor readings to MySensorListener objects. Each
 * listener is wrapped in an adapter, and the map keeps that adapter so removal can unregister the
 * same object. The screen rotation in degrees is turned into a Surface constant for the sensor.
 */
package com.obdera.oruxmaps.utilidades;

import android.view.Surface;

import java.util.HashMap;

import unnamed.OrientationSensor;

/**
 * The compass for the older map screens: listeners get the device's azimuth, pitch and roll
 * (degrees) from OrientationSensor, corrected for the screen rotation in degrees (0, 90, 180, 270).
 */
public class MySensorManager {
	private static MySensorManager instance;

	public interface MySensorListener {
		void notifica(float azimuth, float pitch, float roll);
	}

	private final HashMap<MySensorListener, OrientationSensor.OrientationListener> listeners = new HashMap<>();

	public static synchronized MySensorManager getMySensorManager() {
		if (instance == null) {
			instance = new MySensorManager();
		}
		return instance;
	}

	public synchronized void addListener(MySensorListener listener) {
		// Null and duplicate listeners are ignored, so each listener is registered once.
		if (listener == null || listeners.containsKey(listener)) return;
		// The method reference makes a new object on every call. That is why it is stored for
		// removeListener.
		OrientationSensor.OrientationListener adapter = listener::notifica;
		listeners.put(listener, adapter);
		OrientationSensor.getInstance().addListener(adapter);
	}

	public synchronized void removeListener(MySensorListener listener) {
		OrientationSensor.OrientationListener adapter = listeners.remove(listener);
		if (adapter != null) {
			OrientationSensor.getInstance().removeListener(adapter);
		}
	}

	public void setAnguloRotacionPantalla(int degrees) {
		int rotation;
		// Negative angles are normalised first, so -90 becomes 270 and gives ROTATION_270. Angles
		// that are not multiples of 90, such as 45, fall to ROTATION_0.
		switch (((degrees % 360) + 360) % 360) {
			case 90:
				rotation = Surface.ROTATION_90;
				break;
			case 180:
				rotation = Surface.ROTATION_180;
				break;
			case 270:
				rotation = Surface.ROTATION_270;
				break;
			default:
				rotation = Surface.ROTATION_0;
		}
		OrientationSensor.getInstance().setSurfaceRotation(rotation);
	}
}
