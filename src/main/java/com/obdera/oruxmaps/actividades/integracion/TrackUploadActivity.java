package com.obdera.oruxmaps.actividades.integracion;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsbeta.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import unnamed.GpxExporter;
import unnamed.PreferenceStore;
import unnamed.Track;
import unnamed.TrackDbHelper;

/**
 * Base of the track upload screens: the stored track given by "track_id" is written as GPX and sent
 * to a service with its name and description (the "title" and "descr" extras or the track's own)
 * and, for services that ask for them, a user name and password (remembered under userKey and its
 * "_pass" key, which the automatic upload at a track's end reads). A
 * finished upload returns RESULT_OK with what the service gave (see upload); a refused one says why
 * and the screen stays.
 */
public abstract class TrackUploadActivity extends MiSherlockFragmentActivity {

    public Track track;
    public EditText userEdit, passEdit, titleEdit, descrEdit;

    /** The setting that remembers the user name, or null when the service needs no login here. */
    protected String userKey() {
        return null;
    }

    /** Sends the track's GPX file; returns the result to hand back, or throws with the refusal. */
    protected abstract Intent upload(File gpx, String user, String password, String title, String descr) throws Exception;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        track = TrackDbHelper.loadTrack(getIntent().getLongExtra("track_id", -1), true, true, false);
        if (track == null) {
            finish();
            return;
        }
        setContentView(R.layout.track_upload);
        userEdit = findViewById(R.id.et_user);
        passEdit = findViewById(R.id.et_pass);
        titleEdit = findViewById(R.id.et_title);
        descrEdit = findViewById(R.id.et_descr);
        if (userKey() == null) findViewById(R.id.ll_login).setVisibility(View.GONE);
        else userEdit.setText(PreferenceStore.getPreferences(aplicacion.config.placeholder).getString(userKey(), ""));
        String title = getIntent().getStringExtra("title"), descr = getIntent().getStringExtra("descr");
        titleEdit.setText(title != null ? title : track.getBaseName());
        descrEdit.setText(descr != null ? descr : track.getDescription());
        findViewById(R.id.bt_upload).setOnClickListener(v -> onUploadClick());
    }

    public final void onUploadClick() {
        String user = userEdit.getText().toString().trim(), password = passEdit.getText().toString();
        String title = titleEdit.getText().toString().trim(), descr = descrEdit.getText().toString();
        if (userKey() != null && (user.isEmpty() || password.isEmpty())) {
            safeToast(R.string.up_login_empty, 3);
            return;
        }
        displayProgressDialog(getString(R.string.conectando_), null, false);
        aplicacion.getWorkerExecutor().execute(() -> {
            Intent result = null;
            String error = null;
            try {
                File gpx = new File(getCacheDir(), "upload.gpx");
                if (!GpxExporter.write(gpx.getAbsolutePath(), track, true, false)) throw new IOException("GPX");
                result = upload(gpx, user, password, title.isEmpty() ? track.getBaseName() : title, descr);
            } catch (Exception e) {
                error = String.valueOf(e.getMessage());
            }
            Intent done = result;
            String why = error;
            runOnUiThread(() -> onUploaded(done, why, user, password));
        });
    }

    public final void onUploaded(Intent result, String error, String user, String password) {
        dismissProgressDialog();
        if (result == null) {
            safeToast(getString(R.string.up_failed, error), 3);
            return;
        }
        if (userKey() != null) PreferenceStore.getPreferences(aplicacion.config.placeholder).edit().putString(userKey(), user)
                .putString(userKey().replace("_user", "_pass"), password).apply();
        safeToast(R.string.up_done, 1);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Posts a multipart form: the fields, then the file under fileField; authorization (or null)
     * goes in its header. Returns the answer's text; an answer other than 2xx throws with its
     * status and text.
     */
    public static String postFile(String url, String authorization, Map<String, String> fields, String fileField, File file) throws IOException {
        String boundary = "----upload" + System.nanoTime();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (authorization != null) c.setRequestProperty("Authorization", authorization);
            try (OutputStream out = c.getOutputStream()) {
                StringBuilder head = new StringBuilder();
                for (Map.Entry<String, String> f : fields.entrySet()) {
                    if (f.getValue() == null) continue;
                    head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(f.getKey())
                            .append("\"\r\n\r\n").append(f.getValue()).append("\r\n");
                }
                head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileField)
                        .append("\"; filename=\"").append(file.getName()).append("\"\r\nContent-Type: application/gpx+xml\r\n\r\n");
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                out.write(Files.readAllBytes(file.toPath()));
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            InputStream in = code / 100 == 2 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream i = in) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = i.read(buf)) > 0; ) answer.write(buf, 0, n);
                }
            }
            String text = answer.toString("UTF-8");
            if (code / 100 != 2) throw new IOException(code + " " + text);
            return text;
        } finally {
            c.disconnect();
        }
    }
}
