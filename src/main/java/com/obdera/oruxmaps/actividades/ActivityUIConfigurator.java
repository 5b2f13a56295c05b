package com.obdera.oruxmaps.actividades;

import android.os.Bundle;

/**
 * Settings screen opened from the preferences. Its content is not built yet: it closes at once,
 * leaving the settings unchanged (RESULT_CANCELED).
 */
public class ActivityUIConfigurator extends MiSherlockFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
