/*
 * Reads the device pressure sensor and turns the latest reading into an altitude, measured against
 * a sea-level reference pressure that starts from the stored "pstb" setting (default 1013.25). One
 * lazily created shared instance keeps a set of observers. The listener is attached when the first
 * observer registers and detached when the last one leaves. Each event updates the millibar value
 * that getMb and getAlt read.
 */
package com.obdera.oruxmaps.utilidades;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.obdera.oruxmaps.Aplicacion;

import java.util.HashSet;
import java.util.Set;

public class BarometerSensor {
	private static BarometerSensor instance;
	private static SensorManager sensorManager=null;
	private double pressureSeaLevel=PrefManager.getSettings(null).getFloat("pstb", 1013.25f);
	private double millibars;
	private Set<BarometerObserver> observers;

	// ***** DEFS
	public static interface BarometerObserver {
	}

	// ***** SINGLETON PARA REGISTRAR TODAS LAS APIS
	public BarometerSensor() {
		observers = new HashSet<BarometerObserver>();
	}

	// ***** SENSOR LISTENER
	private final SensorEventListener sensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Zero readings are dropped, so millibars keeps the last nonzero value and stays 0
			// until one arrives.
			if (event.values[0] != 0.0f)
				millibars = event.values[0];
			return;

		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public void setPstb(double pstb) {
		pressureSeaLevel = pstb;
	}
	public double getPstb(){
		return pressureSeaLevel;
	}

	public double getMb() {
		return millibars;
	}
	/**
	 * Solves the getAlt formula for the reference, treating alt as a known altitude: p0 = p / (1 -
	 * alt/44307.69396)^5.2553, where the exponent is about 1/0.190284.
	 */
	public void setCurrLat(double alt){
		pressureSeaLevel = millibars / Math.pow(1 - (alt / 44307.69396), 5.255302600323726);
	}
	public double getAlt() {
		// With 900 mb read and p0 = 1013.25, (900/1013.25)^0.190284 ≈ 0.9777, which gives about
		// 988 m. A zero reference returns 0 instead of dividing by zero.
		return (pressureSeaLevel!=0)?44307.69396 * (1 - Math.pow(millibars / (pressureSeaLevel), 0.190284)):0;
	}

	public static BarometerSensor getMySensorManager() {
		if (instance == null) {
			instance = new BarometerSensor();
		}
		return instance;
	}
	static {
		if (sensorManager == null)
			sensorManager = (SensorManager) Aplicacion.instance.getSystemService(Context.SENSOR_SERVICE);
	}
	public static boolean hasSupport() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		return (sensor != null);
	}
	public void register(BarometerObserver observer) {

		// The listener is attached only when the set goes from empty to nonempty. Re-adding an
		// observer already present changes nothing.
		if (observers.size() == 0) {
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
			sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}

		observers.add(observer);
	}

	public void unregister(BarometerObserver observer) {

		observers.remove(observer);
		if (observers.size() == 0)
			sensorManager.unregisterListener(sensorEventListener);
	}
}
