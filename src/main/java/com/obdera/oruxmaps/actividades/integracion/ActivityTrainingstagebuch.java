package com.obdera.oruxmaps.actividades.integracion;

import android.content.Intent;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.ServiceUrls;

/**
 * Upload of the track's GPX file to the training log of Trainingstagebuch, or of VeloHero when
 * started with "velohero": a form with the user's login and the file, to the service's upload
 * address (ServiceUrls "trainingstagebuch" / "velohero").
 */
public class ActivityTrainingstagebuch extends TrackUploadActivity {

    public final boolean veloHero() {
        return getIntent().getBooleanExtra("velohero", false);
    }

    @Override
    protected String userKey() {
        return veloHero() ? "velohero_user" : "trainingstagebuch_user";
    }

    @Override
    protected Intent upload(File gpx, String user, String password, String title, String descr) throws Exception {
        return send(veloHero(), gpx, user, password);
    }

    /** The upload itself, also the automatic one at a track's end (ShareHelper). */
    public static Intent send(boolean veloHero, File gpx, String user, String password) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("user", user);
        fields.put("pass", password);
        fields.put("view", "json");
        String url = veloHero ? ServiceUrls.get("velohero", "https://app.velohero.com/upload/file")
                : ServiceUrls.get("trainingstagebuch", "https://trainingstagebuch.org/file/upload");
        postFile(url, null, fields, "file", gpx);
        return new Intent();
    }
}
