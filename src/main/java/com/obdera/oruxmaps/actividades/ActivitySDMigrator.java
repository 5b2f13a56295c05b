package com.obdera.oruxmaps.actividades;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.util.ArrayList;

import unnamed.AppPreferencesLoader;
import unnamed.PreferenceStore;

/**
 * Moves the app's data folders to another storage. A subclass says which folders go where
 * (buildMigrationTasks, after setBaseDirectory chose the target root); this class runs the
 * tasks in the background, saves the new folders and reports the result.
 */
public abstract class ActivitySDMigrator extends MiSherlockFragmentActivity {

    /** One folder to move; see MigrationTask. */
    public interface Migration {
        String getSourcePath();

        long getSize();

        boolean needsMigration();

        boolean execute3();

        String getError();

        ArrayList getFiles();
    }

    /** The chosen storage root. */
    public String baseDirectory;
    /** True while the tasks run. */
    public boolean started;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ActivitySDMigrator() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sd_migrator);
        findViewById(R.id.mig_start).setOnClickListener(this::start);
        findViewById(R.id.button7).setOnClickListener(this::maybelater);
        setupViews();
    }

    // for the subclass

    public abstract void setupViews();

    public abstract void start(View v);

    public abstract ArrayList<MigrationResult> buildMigrationTasks();

    public abstract String[] getExtraPaths();

    /** Stores the target root and goes on with the migration. */
    public void setBaseDirectory(String base) {
        this.baseDirectory = base;
        continueMigration();
    }

    /** Makes the new storage the app's storage. */
    public void prepareStorage() {
        if (baseDirectory != null) aplicacion.setAppDirectory(baseDirectory, true);
    }

    public void onMigrationFinished() {
    }

    /** Leaves the migration for later. */
    public void maybelater(View v) {
        if (started) return;
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // no leaving while the files move
        if (keyCode == KeyEvent.KEYCODE_BACK && started) return true;
        return super.onKeyDown(keyCode, event);
    }

    /** 3: a task failed (obj its MigrationResult); 5: all done. */
    public void showDialog(int id, Object obj) {
        switch (id) {
            case 3: {
                MigrationResult mr = (MigrationResult) obj;
                new AlertDialog.Builder(this)
                        .setMessage(mr.getDescription() + "\n\n" + (mr.getError() != null ? mr.getError() : ""))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                break;
            }
            case 5:
                showSuccessDialog(obj);
                break;
            default:
                break;
        }
    }

    public void showSuccessDialog(Object obj) {
        new AlertDialog.Builder(this)
                .setMessage(android.R.string.ok)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    setResult(RESULT_OK);
                    finish();
                })
                .show();
    }

    /** Runs the tasks of buildMigrationTasks in order; the first failure stops the migration. */
    public void continueMigration() {
        if (started) return;
        final ArrayList<MigrationResult> tasks = buildMigrationTasks();
        started = true;
        final ProgressBar bar = findViewById(R.id.mig_progress);
        if (bar != null) {
            bar.setVisibility(View.VISIBLE);
            bar.setMax(tasks.size());
            bar.setProgress(0);
        }
        new Thread(() -> {
            MigrationResult failed = null;
            int done = 0;
            for (MigrationResult r : tasks) {
                Migration m = (Migration) r;
                if (m.needsMigration() && !m.execute3()) {
                    failed = r;
                    break;
                }
                final int progress = ++done;
                handler.post(() -> {
                    if (bar != null) bar.setProgress(progress);
                });
            }
            final MigrationResult result = failed;
            handler.post(() -> {
                started = false;
                if (result != null) {
                    showDialog(3, result);
                } else {
                    // the folders were saved by the tasks: read them again
                    new AppPreferencesLoader().loadDirectoryPreferences(PreferenceStore.getPreferences(aplicacion.config.placeholder), false);
                    onMigrationFinished();
                    showDialog(5, null);
                }
            });
        }).start();
    }

    /** path as an absolute folder path ending in a separator; the folder is created. */
    public String resolvePath(String path) {
        if (path == null) return null;
        File f = new File(path);
        f.mkdirs();
        String p = f.getAbsolutePath();
        return p.endsWith(File.separator) ? p : p + File.separator;
    }

    public void saveSetting(String key, String value) {
        PreferenceStore.getPreferences(aplicacion.config.placeholder).edit().putString(key, value).apply();
    }

    /** The map styles' folder changed. */
    public void setStyleBase(String stylesDir) {
        aplicacion.config.name = stylesDir;
        saveSetting("dir_styles", stylesDir);
    }

    public void setActionBarNoBack(String title) {
        setActionBar(title, false);
    }
}
