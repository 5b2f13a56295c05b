/*
 * Records microphone audio into a time-stamped .m4a file and returns it to the caller. One button
 * does all the work: a non-null recorder means a recording is running, so a tap then stops it.
 * Otherwise the tap starts recording, or first asks for the record permission. A main-thread
 * ticker shows the elapsed time while recording, and a recording that is not stopped normally has
 * its file deleted.
 */
package com.obdera.oruxmaps.actividades;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records a voice note from the microphone into the folder given by the "path" extra. Stop returns
 * RESULT_OK with the file's Uri as the data; back, or a recorder that cannot start, returns
 * RESULT_CANCELED. The "orux_id" extra is handed back unchanged.
 */
public class VoiceRecorderActivity extends AppCompatActivity {
    private MediaRecorder recorder;
    private File output;
    private long startTime;
    private TextView timeView;
    private Button button;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Repaints the elapsed time as mm:ss twice a second and posts itself again until removed.
     * After 75 s it shows 01:15.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
            timeView.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        timeView = new TextView(this);
        timeView.setTextSize(32);
        timeView.setText("00:00");
        button = new Button(this);
        button.setText(R.string.comm_start_record);
        button.setOnClickListener(v -> {
            if (recorder != null) {
                stopRecording();
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                // The answer arrives in onRequestPermissionsResult, which does not check this
                // request code 1.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }
        });
        layout.addView(timeView);
        layout.addView(button);
        setContentView(layout);
        setTitle(R.string.recorder);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A refusal, or an empty result from an interrupted request, closes the screen instead of
        // recording.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void startRecording() {
        String dir = getIntent().getStringExtra("path");
        // Without a path extra the app's own external files folder is used, and mkdirs creates any
        // missing parent folders too.
        File folder = dir != null ? new File(dir) : getExternalFilesDir(null);
        if (folder != null && !folder.exists()) folder.mkdirs();
        // The name comes from the start time in yyyyMMdd_HHmmss form.
        output = new File(folder, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".m4a");
        recorder = new MediaRecorder();
        try {
            // MediaRecorder takes source, then output format, then encoder, then output file, then
            // prepare before start. A call out of that order throws, and the catch below then
            // releases the recorder and closes the screen.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(output.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            recorder.release();
            recorder = null;
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The clock starts only after the recorder has started, so a failed start never shows a
        // running time.
        startTime = SystemClock.elapsedRealtime();
        handler.post(ticker);
        button.setText(R.string.comm_stop_record);
    }

    private void stopRecording() {
        // The ticker is removed before finish so it stops repainting a label that is going away.
        handler.removeCallbacks(ticker);
        boolean ok = true;
        try {
            recorder.stop();
        } catch (Exception e) {
            // stopped too soon after starting: no usable file
            ok = false;
        }
        recorder.release();
        recorder = null;
        if (ok && output.exists()) {
            Intent data = new Intent();
            data.setData(Uri.fromFile(output));
            data.putExtra("orux_id", getIntent().getStringExtra("orux_id"));
            setResult(RESULT_OK, data);
        } else {
            if (output != null) output.delete();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(ticker);
        // Reached when the screen goes away while recording. stop can throw when too little was
        // recorded, and release runs either way.
        if (recorder != null) {
            // leaving without stop discards the recording
            try {
                recorder.stop();
            } catch (Exception ignored) {
            }
            recorder.release();
            recorder = null;
            if (output != null) output.delete();
        }
        super.onDestroy();
    }
}
