/*
 * Turns barometer readings into a climb rate and thermal state. start registers this object on the
 * default pressure sensor, and each reading then goes through onSensorChanged: pressure becomes
 * altitude, the speed comes from the previous reading, it is smoothed, the thermal state is
 * updated, and three display fields are published through the app broadcaster. The results stay in
 * public fields that the getters read. stop unregisters and clears the baseline, so the next start
 * begins without a previous reading.
 */
package com.obdera.oruxmaps.mapas;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.obdera.oruxmaps.Aplicacion;

import unnamed.AppConfig;
import unnamed.DataRegistry;
import unnamed.DisplayValues;

/**
 * Variometer from the barometer: the vertical speed (m/s) from the pressure altitude, its
 * average over the last 20 s, and thermals (climbing faster than 0.5 m/s on average) with the
 * height gained in the current one.
 */
public class VarioService implements SensorEventListener {
    /**
     * Created lazily by getTrackingService, so the app shares one listener and one set of
     * readings.
     */
    private static VarioService instance;

    /**
     * Entry threshold for a thermal, in m/s of averaged climb. A thermal is left only when the
     * average drops below 0, so a small dip under 0.5 does not end it.
     */
    public static final double THERMAL_CLIMB = 0.5;
    public SensorManager sensorManager;
    /**
     * NaN means there is no previous reading yet, so no speed can be derived from the next one.
     */
    public double lastAltitude = Double.NaN;
    /**
     * Event time of the last reading, in milliseconds.
     */
    public long lastTime;
    public double veloVertical;
    /**
     * Smoothed vertical speed. stop does not reset it, so it carries over to the next start.
     */
    public double veloVerticalMedia;
    public boolean enTermica;
    public double thermalStartAltitude;
    public double currentAltitude;

    public static boolean capable() {
        SensorManager sm = (SensorManager) Aplicacion.instance.getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;
    }

    public static synchronized VarioService getTrackingService() {
        if (instance == null) instance = new VarioService();
        return instance;
    }

    public void restauraPreferencias() {
    }

    /** Whether it listens to the barometer (started from the main screen, or at start with "vario_on"). */
    public boolean running;

    public void start() {
        sensorManager = (SensorManager) Aplicacion.instance.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) return;
        Sensor pressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        // running stays false if registration is refused.
        if (pressure != null) running = sensorManager.registerListener(this, pressure, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
        running = false;
        // Without this, the first reading after a restart would give a speed over the whole
        // stopped interval.
        lastAltitude = Double.NaN;
        enTermica = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Sensor timestamps are in nanoseconds.
        long now = event.timestamp / 1000000L;
        // Altitude relative to standard sea-level pressure, so it is a pressure altitude rather
        // than a true height.
        currentAltitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, event.values[0]);
        // The first reading only sets the baseline. A timestamp that is not later than the last
        // one is skipped, which also keeps dt from being zero.
        if (!Double.isNaN(lastAltitude) && now > lastTime) {
            double dt = (now - lastTime) / 1000.0;
            veloVertical = (currentAltitude - lastAltitude) / dt;
            // Smoothing weight grows with the gap. For a 0.2 s gap, k is 0.01, so a 2 m/s reading
            // moves an average of 0 to 0.02. Any gap of 20 s or more replaces the average
            // outright.
            double k = Math.min(1.0, dt / 20.0);
            veloVerticalMedia += (veloVertical - veloVerticalMedia) * k;
            // The start altitude is taken when the average crosses 0.5. The gained height
            // therefore counts from that moment, not from where the climb began.
            if (!enTermica && veloVerticalMedia > THERMAL_CLIMB) {
                enTermica = true;
                thermalStartAltitude = currentAltitude;
            } else if (enTermica && veloVerticalMedia < 0) {
                enTermica = false;
            }
        }
        lastAltitude = currentAltitude;
        lastTime = now;
        // shown in the user's units: vertical speeds (units_v_speed) and the height gained (units_alt)
        AppConfig c = Aplicacion.instance.config;
        publish(DataRegistry.DataKeys.VELOCIDAD_VERTICAL, veloVertical * c.verticalSpeedUnit, c.fontFamily);
        publish(DataRegistry.DataKeys.VELOCIDAD_MEDIA_VERTICAL, veloVerticalMedia * c.verticalSpeedUnit, c.fontFamily);
        publish(DataRegistry.DataKeys.ALTURA_TERMICA, getAlturaGanadaTermica() * c.altitudeFactor, c.accessibilityLabel);
    }

    /**
     * Formats with one decimal and a thousands separator, and puts a space before the unit.
     */
    private static void publish(DataRegistry.DataKeys key, double value, String unit) {
        DataRegistry.DataField field = new DataRegistry.DataField(key);
        DisplayValues.format(field, value, "%,.1f");
        field.unit = " " + unit;
        Aplicacion.instance.broadcaster.publish(field);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public double getVeloVertical() {
        return veloVertical;
    }

    public double getVeloVerticalMedia() {
        return veloVerticalMedia;
    }

    public boolean isEnTermica() {
        return enTermica;
    }

    /** Height gained since the current thermal began; 0 outside a thermal. */
    public double getAlturaGanadaTermica() {
        return enTermica ? currentAltitude - thermalStartAltitude : 0;
    }
}
