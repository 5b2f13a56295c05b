/*
 * Lets the user pick a writable storage and builds the list of data folders to move there. start
 * offers the storages from StorageUtils.getWritableStorages. Choosing one calls setBaseDirectory,
 * which makes the base class call buildMigrationTasks and run the tasks in list order on a
 * background thread, stopping at the first failure.
 */
package com.obdera.oruxmaps.actividades;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;

import unnamed.FolderNames;
import unnamed.StorageUtils;

/**
 * Moves all data folders to a storage the user picks (an SD card), and makes it the app's storage.
 */
public class ActivitySDMigratorSD extends ActivitySDMigrator {

    @Override
    public void setupViews() {
        ((TextView) findViewById(R.id.textView10)).setText(R.string.folder_migrate);
        setActionBarNoBack(getString(R.string.pref_storage));
    }

    @Override
    public void start(View v) {
        final String[] storages = StorageUtils.getWritableStorages(this);
        // With no writable storage found, the user only sees a toast and nothing is migrated.
        if (storages.length == 0) {
            safeToast(R.string.mig_no_space);
            return;
        }
        new AlertDialog.Builder(this)
                .setItems(storages, (d, which) -> setBaseDirectory(storages[which]))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public String[] getExtraPaths() {
        // No folders beyond the nine tasks built below.
        return new String[0];
    }

    @Override
    public ArrayList<MigrationResult> buildMigrationTasks() {
        Aplicacion app = Aplicacion.instance;
        ArrayList<MigrationResult> s = new ArrayList<>();
        String all = ".*";
        // Each task moves one configured folder into the matching folder under the chosen root,
        // using the same ".*" pattern and the settings key that records the new place. resolvePath
        // creates every target folder while this list is being built, before any file moves. The
        // order here is the order in which the tasks run.
        s.add(new MigrationTask(app.config.groupName, resolvePath(baseDirectory + FolderNames.MAPS), all, "dir_calibration", null, true, true));
        s.add(new MigrationTask(app.config.footerText, resolvePath(baseDirectory + FolderNames.ROUTES), all, "dir_routes", null, true, true));
        s.add(new MigrationTask(app.config.overlayText, resolvePath(baseDirectory + FolderNames.OVERLAYS), all, "dir_over", null, true, true));
        s.add(new MigrationTask(app.config.message, resolvePath(baseDirectory + FolderNames.DEMS), all, "dir_dem", null, true, true));
        s.add(new MigrationTask(app.config.name, resolvePath(baseDirectory + FolderNames.STYLES), all, "dir_styles", null, true, true));
        s.add(new MigrationTask(app.config.iconName, resolvePath(baseDirectory + FolderNames.PHOTOS), all, "dir_fotos", null, true, true));
        s.add(new MigrationTask(app.config.keyText, resolvePath(baseDirectory + FolderNames.CURSORS), all, "dir_cursor", null, true, true));
        s.add(new MigrationTask(app.config.label, resolvePath(baseDirectory + FolderNames.WAYPOINT_TYPES), all, "dir_customwpts", null, true, true));
        s.add(new MigrationTask(app.config.jumpLabel, resolvePath(baseDirectory + FolderNames.GEOCACHES), all, "dir_caches", null, true, true));
        return s;
    }
}
