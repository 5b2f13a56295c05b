/*
 * Builds the SAR settings screen: runs the shared base setup, loads the preferences_sar XML
 * resource, then calls goSARPreferences for screen-specific wiring.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.os.Bundle;

import com.obdera.oruxmapsbeta.R;

public class FragmentPreferencesSAR extends FragmentPreferencesAbstract {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        this.setPreferencesFromResource(R.xml.preferences_sar, rootKey);
        goSARPreferences();
    }

    private void goSARPreferences() {
    }

}
