package com.obdera.oruxmaps.actividades.preferences;

import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

/**
 * Integration screen: live tracking services and automatic uploads.
 */
public class FragmentPreferencesIntegration extends FragmentPreferencesAbstract {

    private String rootKey;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        this.rootKey = rootKey;
        setPreferencesFromResource(Aplicacion.instance.config.killed
                ? R.xml.preferences_integration_lite
                : R.xml.preferences_integration, rootKey);
    }

    /** Shows the screen again after the Strava authorisation changed the stored values. */
    public void refreshStrava() {
        if (getContext() == null) return;
        setPreferencesFromResource(Aplicacion.instance.config.killed
                ? R.xml.preferences_integration_lite
                : R.xml.preferences_integration, rootKey);
    }
}
