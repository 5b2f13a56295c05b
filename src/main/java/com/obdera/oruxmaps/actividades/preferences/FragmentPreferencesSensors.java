/*
 * Builds the sensors settings screen for GPS, NMEA/AIS, Bluetooth LE and ANT+ devices from one of
 * two XML resources, after the base class's setup.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

/**
 * Sensors screen: GPS, NMEA/AIS, Bluetooth LE and ANT+ devices.
 */
public class FragmentPreferencesSensors extends FragmentPreferencesAbstract {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // When config.killed is set, the lite resource is loaded instead of the full one.
        setPreferencesFromResource(Aplicacion.instance.config.killed
                ? R.xml.preferences_sensors_lite
                : R.xml.preferences_sensors, rootKey);
    }
}
