/*
 * Builds the multitracking settings screen, for sharing the position with a group, by loading
 * preferences_multitracking under the given root key after the base class's setup.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.os.Bundle;

import com.obdera.oruxmapsbeta.R;

/**
 * Multitracking screen (sharing the position with a group).
 */
public class FragmentPreferencesMultitracking extends FragmentPreferencesAbstract {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        setPreferencesFromResource(R.xml.preferences_multitracking, rootKey);
    }
}
