package com.obdera.oruxmaps.actividades.integracion;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import unnamed.ColorNames;
import unnamed.MapMyTracksClient;

/**
 * Upload of the track to MapMyTracks (MapMyTracksClient.uploadActivity, to the "mapmytracks_url"
 * setting) with the user's login; the activity is the track's type.
 */
public class ActivityMapMyTracks extends TrackUploadActivity {

    @Override
    protected String userKey() {
        return "mapmytracks_user";
    }

    @Override
    protected Intent upload(File gpx, String user, String password, String title, String descr) throws Exception {
        return send(gpx, user, password, track.color, descr);
    }

    /** The upload itself, also the automatic one at a track's end (ShareHelper). */
    public static Intent send(File gpx, String user, String password, int type, String descr) throws Exception {
        String[] answer = new String[1];
        new MapMyTracksClient(text -> answer[0] = text).uploadActivity(user, password, new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8),
                "public", ColorNames.nameOf(type).toLowerCase(), descr);
        if (answer[0] == null || !answer[0].contains("<type>success</type>")) throw new Exception(answer[0]);
        return new Intent();
    }
}
