package com.obdera.oruxmaps.actividades.integracion;

import android.content.Context;
import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import unnamed.Credentials;
import unnamed.ServerRequestClient;
import unnamed.UploadResponseParser;

/**
 * Upload of the track to the account server (ServerRequestClient) with the signed-in account and
 * the difficulty chosen on the track's screen ("diff"). Returns the server's id of the track
 * (server_id) and the account's name and id (server_user, server_user_id); a refusal says the
 * server's reason (mt_errors).
 */
public class ActivitySicami extends TrackUploadActivity {

    @Override
    protected Intent upload(File gpx, String user, String password, String title, String descr) throws Exception {
        return send(this, gpx, title, descr, getIntent().getIntExtra("diff", 0));
    }

    /** The upload itself, also the automatic one at a track's end (ShareHelper). */
    public static Intent send(Context c, File gpx, String title, String descr, int diff) throws Exception {
        Credentials account = Aplicacion.instance.getAccount();
        String answer = ServerRequestClient.requestUpload(account.login, account.password, title, descr, diff,
                new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8), Aplicacion.currentLocale.getLanguage());
        UploadResponseParser.Result r = new UploadResponseParser().parse(answer);
        if (r.code != 0) {
            String[] errors = c.getResources().getStringArray(R.array.mt_errors);
            throw new Exception(r.code > 0 && r.code < errors.length ? errors[r.code] : String.valueOf(r.code));
        }
        return new Intent().putExtra("server_id", r.serverId).putExtra("server_user", account.displayName).putExtra("server_user_id", account.id);
    }
}
