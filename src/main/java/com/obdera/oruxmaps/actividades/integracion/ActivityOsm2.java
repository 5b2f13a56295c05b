package com.obdera.oruxmaps.actividades.integracion;

import android.content.Context;
import android.content.Intent;

import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.ServiceUrls;

/**
 * Upload of the track's GPX file to OpenStreetMap's GPS traces (API 0.6 gpx/create, at the
 * ServiceUrls "osm_api" address) with the OpenStreetMap sign-in kept in OSM_STATS_PREFERENCES; the
 * trace is private and its description the track's ("descr").
 */
public class ActivityOsm2 extends TrackUploadActivity {

    @Override
    protected Intent upload(File gpx, String user, String password, String title, String descr) throws Exception {
        return send(this, gpx, title, descr);
    }

    /** The upload itself, also the automatic one at a track's end (ShareHelper). */
    public static Intent send(Context c, File gpx, String title, String descr) throws Exception {
        StravaPrefs.StravaStats osm = StravaPrefs.load(c, "OSM_STATS_PREFERENCES");
        if (osm == null) throw new Exception(c.getString(R.string.up_sign_in));
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("description", descr.isEmpty() ? title : descr);
        fields.put("tags", title);
        fields.put("visibility", "private");
        postFile(ServiceUrls.get("osm_api", "https://api.openstreetmap.org/") + "api/0.6/gpx/create", "Bearer " + osm.accessToken, fields, "file", gpx);
        return new Intent();
    }
}
