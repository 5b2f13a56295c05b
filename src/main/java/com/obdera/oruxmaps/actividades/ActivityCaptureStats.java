package com.obdera.oruxmaps.actividades;

import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Statistics of the track handed over as "tk_stats" through the application, shown like
 * ActivityStats so they can be captured.
 */
public class ActivityCaptureStats extends ActivityStats {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Object track = Aplicacion.instance.removeExtra("tk_stats");
        if (track != null) Aplicacion.instance.putExtra("track_seg_stats", track);
        super.onCreate(savedInstanceState);
    }
}
