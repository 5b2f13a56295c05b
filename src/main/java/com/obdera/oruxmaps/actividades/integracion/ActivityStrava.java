package com.obdera.oruxmaps.actividades.integracion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obdera.oruxmapsbeta.R;
import com.sweetzpot.stravazpot.authenticaton.model.LoginData;
import com.sweetzpot.stravazpot.common.api.StravaConfig;

import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.ServiceUrls;
import unnamed.StravaAuth;

/**
 * Upload of the track's GPX file to Strava (API v3 uploads, at the ServiceUrls "strava" address)
 * with the Strava sign-in (StravaAuth; an expired token is refreshed first). Returns the id Strava
 * gave the upload (strava_id).
 */
public class ActivityStrava extends TrackUploadActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginData login = StravaAuth.loadLoginData(this);
        if (login == null) {
            safeToast(R.string.up_sign_in, 3);
            finish();
        } else if (StravaAuth.isTokenExpired(this)) {
            StravaAuth.refreshToken(this, login, null);
        }
    }

    @Override
    protected Intent upload(File gpx, String user, String password, String title, String descr) throws Exception {
        return send(this, gpx, title, descr);
    }

    /** The upload itself, also the automatic one at a track's end (ShareHelper). */
    public static Intent send(Context c, File gpx, String title, String descr) throws Exception {
        LoginData login = StravaAuth.loadLoginData(c);
        if (login == null) throw new Exception(c.getString(R.string.up_sign_in));
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("data_type", "gpx");
        fields.put("name", title);
        fields.put("description", descr);
        String answer = postFile(ServiceUrls.get("strava", StravaConfig.DEFAULT_BASE_URL) + "api/v3/uploads",
                "Bearer " + login.token, fields, "file", gpx);
        return new Intent().putExtra("strava_id", new JSONObject(answer).getLong("id"));
    }
}
