package com.obdera.oruxmaps.actividades.integracion;

import android.app.Activity;
import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

/**
 * Base of the upload screens that stand in for services that can't be had here (Google Fit): the
 * screen says so and returns RESULT_CANCELED at once.
 */
public abstract class UploadUnavailableActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Aplicacion.instance.showMessage(R.string.upload_unavailable, 1, 3);
        setResult(RESULT_CANCELED);
        finish();
    }
}
