/*
 * Backs a storage settings screen that lets the user point each data type at a folder, then keeps
 * files and settings in line with that choice. When a folder preference changes, it offers to copy
 * the matching files from the old folder to the new one on Aplicacion's mainExecutor. That worker
 * reports progress and outcome to a main-looper MigrationHandler through integer message codes,
 * and the handler updates a shared progress dialog. It also runs three picker-driven flows:
 * importing user-picked documents into a type's folder as DownloadWorker jobs, moving files from
 * the legacy root into a chosen folder, and importing the known subfolders of a document tree into
 * the app's directories. Worker threads and the UI thread share the fields cancelled, size,
 * llevamos, importFailed and progressDownloadDialog. A pending map-folder change makes back
 * presses reload the map database.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivitySDMigrator;
import com.obdera.oruxmaps.actividades.ActivitySDMigratorSD;
import com.obdera.oruxmaps.actividades.MiFileChooserActivity;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.workers.DownloadWorker;
import com.obdera.oruxmapsbeta.R;
import com.rosemaryapp.amazingspinner.AmazingSpinner;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.AlertDialogBuilder;
import unnamed.AppConstants;
import unnamed.AppPreferencesLoader;
import unnamed.IoUtils;
import unnamed.Attributes2;
import unnamed.CustomDialog;
import unnamed.DocumentFile;
import unnamed.FileUtils;
import unnamed.FormatSpinnerAdapter;
import unnamed.PreferenceStore;
import unnamed.ProgressDialog;
import unnamed.SafFileUtils;
import unnamed.StorageHelper;
import unnamed.TrackRepository;

/**
 * Implements the back-press interceptor so that a pending map-folder change triggers a map
 * database reload before the screen is left.
 */
public class FragmentPreferencesStorage extends FragmentPreferencesFilePickerAbstract implements ActivityPreferencesXML2.BackPressInterceptor {

    /**
     * Request codes that route picker results: each branch of onActivityResult matches one of
     * these, or the literal 919 used for the SD migrator.
     */
    private static final int ACTIVITY_SELECT_DEST_FOLDER = 7777;
    private static final int ACTIVITY_PICK = 3434;
    private static final int ACTIVITY_SELECT_FILES_TO_MOVE = 5555;
    private static final int ACTIVITY_SELECT_ORUXMAPS_FOLDER_SAF = 3443;
    private static final int ACTIVITY_SELECT_DEST_FOLDER_SAF = 3333;
    /**
     * Subfolder that ACTIVITY_PICK results are copied into; openSelectFiles sets it before
     * launching the picker, and onActivityResult drops the pick while it is null.
     */
    private String destinationFolder;
    /**
     * Set when either map calibration folder changes and cleared by the reload's main-thread
     * callback, so back keeps triggering a reload until one has finished with the activity alive.
     */
    private boolean mapListChenged;
    /**
     * Shared by launchProgressDialog, the handler's message cases and dismissProgressDialog; each
     * launch replaces the previous instance.
     */
    private ProgressDialog progressDownloadDialog;
    /**
     * Total bytes to migrate; stays 0 when the task needs no migration, and handler case 3 then
     * skips the percentage update.
     */
    private long size;
    /**
     * Bytes counted so far by copyEntry on the worker thread; handler case 3 reads it on the main
     * thread to compute a percentage of size.
     */
    private long llevamos;
    /**
     * Set by the progress dialog's cancel button or cancel listener; copyEntry checks it before
     * each entry, and the worker then reports code 8 instead of 2.
     */
    private boolean cancelled;
    /**
     * Reset at the start of each tree import and set by copyRecursiveContent on any failed folder
     * or file, which decides the final message.
     */
    private boolean importFailed;
    /**
     * Created in onViewCreated, so doMigration and copyEntry rely on the view having been created
     * before a migration starts.
     */
    private MigrationHandler handler;
    /**
     * Holds the files picked in the first step of the legacy move flow, so they are still there
     * when the destination picker returns.
     */
    private MigrationViewModel savedStateViewModel;

    @Override
    public boolean onBackPressedShouldIntercept() {
        if (mapListChenged) {
            restauraBaseDatosMapas();
            return true;
        }
        return false;
    }

    @Override
    public int getXmlResource() {
        // Chooses between two preference XML resources depending on config.killed; every
        // findPreference lookup below is null-checked, so either layout works.
        return Aplicacion.instance.config.killed ? R.xml.preferences_storage_lite : R.xml.preferences_storage;
    }

    @Override
    public void onFileSelected(String key, String newValue, String oldValue, boolean isChanged) {
        // si ha modificado las ubicaciones de los mapas hay que recargar la lista
        if ("dir_calibration".equals(key) || "dir_calibration2".equals(key)) {
            // Either map folder changing invalidates the loaded map list, which is rebuilt on the
            // next back press.
            mapListChenged = true;
        }
        // recargamos los directorios
        new AppPreferencesLoader().loadDirectoryPreferences(PreferenceStore.getPreferences(Aplicacion.instance.config.placeholder), false);

        // Skips the offer when there was no previous folder, the value is identical, or the caller
        // reports no change; for example a first assignment with oldValue null never asks to
        // migrate.
        if (oldValue == null || oldValue.equals(newValue) || !isChanged)
            return;

        // esto es para migrar datos de unas carpetas a otras
        offerMigration(oldValue, newValue);
    }

    @Override
    public void goPreferences() {
        Preference.OnPreferenceClickListener changeFolderListener;
        if (Aplicacion.instance.isScopedStorage())
            changeFolderListener = this.changeFolderListener2;
        else
            changeFolderListener = this.changeFolderListener;
        configureMigration();

        // Each lookup may return null when the active XML resource lacks that key, hence the
        // guards before attaching listeners.
        EditTextPreference dirPhotos = (EditTextPreference) findPreference("dir_fotos");
        EditTextPreference dirCaches = (EditTextPreference) findPreference("dir_caches");
        EditTextPreference dirCustomWpts = (EditTextPreference) findPreference("dir_customwpts");
        EditTextPreference dirCalibration = (EditTextPreference) findPreference("dir_calibration");
        EditTextPreference dirCalibration2 = (EditTextPreference) findPreference("dir_calibration2");
        EditTextPreference dirOverlays = (EditTextPreference) findPreference("dir_over");
        EditTextPreference dirDem = (EditTextPreference) findPreference("dir_dem");
        EditTextPreference dirStyles = (EditTextPreference) findPreference("dir_styles");
        EditTextPreference dirRutas = (EditTextPreference) findPreference("dir_routes");
        EditTextPreference dirCursor = (EditTextPreference) findPreference("dir_cursor");

        // Añadir listeners a todos los directorios
        if (dirCalibration != null) dirCalibration.setOnPreferenceClickListener(changeFolderListener);
        if (dirCalibration2 != null) dirCalibration2.setOnPreferenceClickListener(changeFolderListener);
        if (dirOverlays != null) dirOverlays.setOnPreferenceClickListener(changeFolderListener);
        if (dirDem != null) dirDem.setOnPreferenceClickListener(changeFolderListener);
        if (dirStyles != null) dirStyles.setOnPreferenceClickListener(changeFolderListener);
        if (dirPhotos != null) dirPhotos.setOnPreferenceClickListener(changeFolderListener);
        if (dirCaches != null) dirCaches.setOnPreferenceClickListener(changeFolderListener);
        if (dirCustomWpts != null) dirCustomWpts.setOnPreferenceClickListener(changeFolderListener);
        if (dirRutas != null) dirRutas.setOnPreferenceClickListener(changeFolderListener);
        if (dirCursor != null) dirCursor.setOnPreferenceClickListener(changeFolderListener);

        Preference prefUpdExt = findPreference("check_ext");
        // The link-restore action needs the photos preference because both its message and its
        // action use that preference's current text.
        if (prefUpdExt != null && dirPhotos != null) {
            prefUpdExt.setOnPreferenceClickListener(preference -> {
                // The folder text is read when the dialog is built and again on confirm, so a
                // change in between is what restauraExtensionLinks receives.
                AlertDialogBuilder dialog = new AlertDialogBuilder.Builder(prefUpdExt.getContext())
                        .setType(3)
                        .setMessage(getString(R.string.upd_links, dirPhotos.getText()))
                        .setPositiveButton(R.string.ok, (dialogInterface, i) -> restauraExtensionLinks(dirPhotos.getText()))
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                return true;
            });
        }

        Preference prefImport = findPreference("and11_import");
        if (prefImport != null) {
            // Hidden below API 26, and the listener repeats the version check so importData runs
            // only on API 26 or later.
            if (Build.VERSION.SDK_INT < 26)
                prefImport.setVisible(false);
            prefImport.setOnPreferenceClickListener(preference -> {
                if (Build.VERSION.SDK_INT >= 26)
                    importData();
                return true;
            });

        }

    }

    /**
     * Adjusts visibility and click actions of the migration-related preferences: f_der22 is hidden
     * on TV devices and below Android 11, auth_mng_sc2 starts the legacy move flow, and auth_path
     * opens the SD migrator.
     */
    private void configureMigration() {
        Preference prefAuthPath = findPreference("auth_path");
        Preference prefDer2 = findPreference("f_der22");
        Preference prefAuthMng = findPreference("auth_mng_sc2");


        if (prefDer2 != null) {
            // The UiModeManager may be null, in which case the TV check is skipped and only the
            // version check can hide the preference.
            UiModeManager uiModeManager = (UiModeManager) Aplicacion.instance.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                prefDer2.setVisible(false);
            }
        }

        if (prefAuthMng != null) {
            prefAuthMng.setOnPreferenceClickListener(preference -> {
                moveDataToPublicFolders();
                return true;
            });
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && prefDer2 != null)
            prefDer2.setVisible(false);

        if (prefAuthPath != null) {
            // With no external storage roots reported there is nothing to migrate from, so the SD
            // migrator entry is hidden but still gets its listener.
            if (SafFileUtils.getExternalStorageRoots(Aplicacion.instance).length == 0) {
                prefAuthPath.setVisible(false);
            }
            prefAuthPath.setOnPreferenceClickListener(preference -> {
                Intent iSDMigrator = new Intent(getActivity(), ActivitySDMigratorSD.class);
                // onActivityResult finishes the hosting activity whenever request 919 returns,
                // whatever the result code.
                startActivityForResult(iSDMigrator, 919);
                return true;
            });
        }
    }

    /**
     * Stores a folder path under key with a trailing separator, for example "/sdcard/maps" becomes
     * "/sdcard/maps/"; a null key is ignored, and apply() writes to disk asynchronously.
     */
    private void savePref(String key, String currentValue) {
        if (key == null)
            return;
        if (!currentValue.endsWith(File.separator)) currentValue = currentValue + File.separator;
        SharedPreferences ppSharedPref = PreferenceStore.getPreferences(Aplicacion.instance.config.placeholder);
        SharedPreferences.Editor editor = ppSharedPref.edit();
        editor.putString(key, currentValue);
        editor.apply();
    }

    private void offerMigration(String sourceFolder, String targetFolder) {
        // Only the positive button starts a migration; "no" just closes the dialog and leaves
        // files in the old folder.
        new AlertDialogBuilder.Builder(getActivity())
                .setTitle(R.string.options)
                .setMessage(getString(R.string.do_migrate))
                .setPositiveButton(R.string.yes, (dialog, which) -> doMigration(sourceFolder, targetFolder))
                .setNegativeButton(getString(R.string.no), null)
                .create().show();
    }

    /**
     * Counts tracks matching rootName on the executor, then on the main thread shows the count and
     * dismisses the progress dialog, but only if the activity is still alive and not finishing.
     */
    private void restauraExtensionLinks(final String rootName) {

        final ProgressDialog progreso = displayProgressDialog();
        Runnable taskMorphLinks = () -> {
            // Runs on the executor thread, so the count is passed to the main-thread callback as a
            // final local.
            final int linksModified = TrackRepository.countTracksWithName(rootName);
            Aplicacion.instance.runOnMainThread(() -> {
                MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) getActivity();
                if (activity != null && !activity.destroyed && !activity.isFinishing())
                    try {
                        Aplicacion.instance.showToastMessage(getString(R.string.ch_lks, linksModified), 1, 4);
                        progreso.dismiss();
                    } catch (Exception ignored) {
                    }
            });
        };
        Aplicacion.instance.mainExecutor.submit(taskMorphLinks);
    }

    /**
     * Builds and shows a modal progress dialog that the caller owns; both callers dismiss it from
     * a main-thread callback after their background work.
     */
    private ProgressDialog displayProgressDialog() {
        ProgressDialog.Builder builder = new ProgressDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.generando_mapdb));
        builder.setCancelable(true);
        builder.setCanceledOnTouchOutside(false);
        ProgressDialog progreso = builder.create();
        progreso.setCancelable(false);
        progreso.show();
        return progreso;
    }

    /**
     * Rebuilds the map database with reload(2) off the main thread; a failure shows an error but
     * still reaches the callback that dismisses the dialog and clears mapListChenged.
     */
    private void restauraBaseDatosMapas() {
        final ProgressDialog progreso = displayProgressDialog();
        Runnable taskRestauraBD = () -> {
            try {
                Aplicacion.instance.dataStore.reload(2);
            } catch (Exception e) {
                Aplicacion.instance.showMessage(R.string.err_mapdbinit, 1, 3);
            }
            Aplicacion.instance.runOnMainThread(() -> {
                MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) getActivity();
                if (activity != null && !activity.destroyed && !activity.isFinishing())
                    try {
                        // The flag is cleared only when the activity is still usable; otherwise it
                        // stays set and a later back press reloads again.
                        mapListChenged = false;
                        progreso.dismiss();
                    } catch (Exception ignored) {
                    }
            });
        };
        Aplicacion.instance.mainExecutor.submit(taskRestauraBD);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The ViewModelProvider scoped to this fragment returns the same instance across
        // configuration changes, so selectedFiles survives a picker round trip that recreates the
        // fragment.
        savedStateViewModel = new ViewModelProvider(this).get(MigrationViewModel.class);

        super.onViewCreated(view, savedInstanceState);

        // The handler keeps only a weak reference to this fragment, so queued messages do not keep
        // a destroyed fragment alive.
        handler = new MigrationHandler(this);

        // The view must be focusable and focused for the key listener to receive back presses; it
        // repeats the onBackPressedShouldIntercept rule for key events delivered to the view.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK && mapListChenged) {
                        restauraBaseDatosMapas();
                        return true;
                    }
                    return false;
                }
        );

    }


    /**
     * Starts a migration from the UI thread: getTask picks the file filter by matching
     * targetFolder against the configured folders, and a null task (unknown folder) does nothing.
     */
    private void doMigration(String sourceFolder, String targetFolder) {
        ActivitySDMigrator.Migration migration = getTask(sourceFolder, targetFolder);
        if (migration == null)
            return;
        // Cleared before each run so a cancel from an earlier migration does not stop this one.
        cancelled = false;
        // Message 0 is queued to the main looper and handled only after this method returns, by
        // which time launchProgressDialog has set progressDownloadDialog.
        handler.sendEmptyMessage(0);
        launchProgressDialog();
        Runnable taskMigra = () -> {
            // Both counters are reset on the worker thread; size stays 0 when source and
            // destination are equal, which also makes the space check pass.
            size = 0;
            llevamos = 0;
            if (migration.needsMigration())
                size = migration.getSize();
            try {
                // Comprueba si hay espacio suficiente
                StatFs stats = new StatFs(targetFolder);
                // The cast to long comes before the multiplication so that, for example, 4,000,000
                // blocks of 4096 bytes (about 16.4e9) does not overflow int arithmetic.
                long availableSpace = (long) stats.getAvailableBlocks() * stats.getBlockSize();
                // Code 12 makes the handler close the progress dialog and explain there is no
                // space; no file has been copied at this point.
                if (availableSpace < size) {
                    handler.obtainMessage(12).sendToTarget();
                    return;
                }
            } catch (Exception ignore) {
            }
            // A failed copy reports 8 when the user cancelled and 2 otherwise, both carrying the
            // task so the handler can delete partial copies; a task that needs no migration
            // reports success (1).
            if (migration.needsMigration() && !migration.execute3()) {
                handler.obtainMessage(cancelled ? 8 : 2, migration).sendToTarget();
            } else
                handler.obtainMessage(1, migration).sendToTarget();
        };
        Aplicacion.instance.mainExecutor.execute(taskMigra);
    }

    /**
     * Ensures a trailing separator: "/a/b" becomes "/a/b/", and "/a/b/" is returned unchanged.
     */
    private String appendFileSeparator(String newFolder) {
        newFolder = newFolder.endsWith(File.separator) ? newFolder : newFolder + File.separator;
        return newFolder;
    }

    /**
     * The maximum of 100 matches the percentage computed in handler case 3.
     */
    private void launchProgressDialog() {
        ProgressDialog.Builder builder = new ProgressDialog.Builder(getActivity());
        builder.setMax(100);

        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
            // Only sets the flag; the worker stops at the next entry copyEntry examines, and the
            // copy in progress finishes first.
            cancelled = true;
        });

        builder.setCanceledOnTouchOutside(false);
        builder.setOnCancelListener(dialog -> cancelled = true);
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.proceso_largo));
        progressDownloadDialog = builder.create();
        progressDownloadDialog.setCancelable(false);
        progressDownloadDialog.show();
    }

    /**
     * Checks the dialog on the calling thread, then posts the dismissal to the main thread so
     * workers can call it; errors from dismissing after the window is gone are ignored.
     */
    private void dismissProgressDialog() {
        if (progressDownloadDialog != null && progressDownloadDialog.isShowing())
            Aplicacion.instance.runOnMainThread(() -> {
                try {
                    progressDownloadDialog.dismiss();
                } catch (Exception ignored) {
                }
            });
    }

    private void deleteFiles(MigrationTask task) {
        // Deleting partial copies runs on the executor so file I/O stays off the main thread,
        // which calls this from the handler.
        Aplicacion.instance.mainExecutor.execute(task::deleteCopiedFiles);
    }

    /**
     * Asks which data type to import, then opens the document picker for that type's folder.
     */
    private void importData() {
        View layout = View.inflate(getContext(), R.layout.importer, null);
        AmazingSpinner spTy = layout.findViewById(R.id.sp_typ);
        FormatSpinnerAdapter fsa = new FormatSpinnerAdapter(spTy, getResources().getStringArray(R.array.entries_ty_r), 0);
        new CustomDialog.Builder(getContext())
                .setView(layout)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    String fileName = null;
                    int selectedType = fsa.getSelectedIndex();
                    // Spinner positions 1 to 7 each map to one configured folder; position 0 or
                    // any other index leaves fileName null and shows err_sel_type instead of
                    // opening the picker.
                    switch (selectedType) {
                        case 1:
                            fileName = Aplicacion.instance.config.groupName;
                            break;
                        case 2:
                            fileName = Aplicacion.instance.config.footerText;
                            break;
                        case 3:
                            fileName = Aplicacion.instance.config.overlayText;
                            break;
                        case 4:
                            fileName = Aplicacion.instance.config.message;
                            break;
                        case 5:
                            fileName = Aplicacion.instance.config.name;
                            break;
                        case 6:
                            fileName = Aplicacion.instance.config.jumpLabel;
                            break;
                        case 7:
                            fileName = Aplicacion.instance.config.keyText;
                            break;
                    }
                    if (fileName == null)
                        Aplicacion.instance.showMessage(R.string.err_sel_type, 0, 3);
                    else
                        openSelectFiles(fileName);
                })
                .create().show();
    }

    /**
     * Launches a multi-select document picker for any MIME type and remembers the target
     * subfolder, because the result arrives later in onActivityResult with ACTIVITY_PICK.
     */
    private void openSelectFiles(String subFolder) {
        destinationFolder = subFolder;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        // The initial location is only a hint; if building the document URI fails, the picker
        // opens at its default location.
        try {
            Uri uri = Uri.parse(StorageHelper.toSafUri("/storage/emulated/0/"));
            intent.putExtra("android.provider.extra.INITIAL_URI", uri);
        } catch (Exception e) {
            // no problem, start normally
        }

        startActivityForResult(intent, ACTIVITY_PICK);
    }

    /**
     * Routes each picker result by request code; a null or non-MiSherlockFragmentActivity host
     * would break the cast, and with no host every result is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) getActivity();
        if (activity == null) return;
        if (requestCode == ACTIVITY_SELECT_DEST_FOLDER) {
            // legacy migration
            if (data == null) return;
            // The legacy chooser returns its selection as a serialized list under "results"; the
            // cast is unchecked.
            final List<LocalFile> files = (List<LocalFile>) data.getSerializableExtra("results");
            if (files != null && !files.isEmpty()) {
                moveFilesToFolder(files);
            } else {
                Aplicacion.instance.showMessage(R.string.nothing_sel, 0, 3);
            }
        } else if (requestCode == ACTIVITY_SELECT_ORUXMAPS_FOLDER_SAF) {
            // scoped storage
            if (data == null) return;
            // The tree URI chosen for a public folder import; without it, no permission was
            // granted.
            Uri uri = data.getData();
            if (uri == null) {
                Aplicacion.instance.showMessage(R.string.err_permission, 1);
                return;
            }
            try {
                // recepcion de permisos persistentes
                Aplicacion.instance.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Import starts only after the permission is held, since the worker reads the tree
                // through that grant.
                migrateFromPublicToInternalMemory(uri);

            } catch (Exception e) {
                Aplicacion.instance.showMessage(R.string.err_permission, 1);
            }
        } else if (requestCode == ACTIVITY_SELECT_DEST_FOLDER_SAF) {
            // scoped storage
            if (data == null) return;
            Uri uri = data.getData();
            if (uri == null) {
                Aplicacion.instance.showMessage(R.string.err_permission, 1);
                return;
            }
            try {
                // recepcion de permisos persistentes
                Aplicacion.instance.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Same permission handling, then copies the previously selected legacy files into
                // the chosen tree.
                moveFilesToFolderSAF(uri);

            } catch (Exception e) {
                Aplicacion.instance.showMessage(R.string.err_permission, 1);
            }
        } else if (requestCode == ACTIVITY_SELECT_FILES_TO_MOVE) {
            // legacy migration
            if (data == null) return;
            final List<LocalFile> files = (List<LocalFile>) data.getSerializableExtra("results");
            if (files != null && !files.isEmpty()) {
                // First step of the legacy move: keeps the picked files and goes on to ask for a
                // destination.
                filesToCopySelected(files);
            } else {
                Aplicacion.instance.showMessage(R.string.nothing_sel, 0, 3);
            }

        } else if (requestCode == ACTIVITY_PICK) {
            // Ignores cancelled picks and results that arrive after destinationFolder was lost,
            // for example after process death.
            if (resultCode != Activity.RESULT_OK || destinationFolder == null) return;
            if (data == null) return;
            // Multiple selections come back in ClipData and a single one in getData, so ClipData
            // is checked first and each URI is kept as a string.
            ClipData clipData = data.getClipData();
            ArrayList<String> files = new ArrayList<>();

            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++)
                    files.add(clipData.getItemAt(i).getUri().toString());
            } else if (data.getData() != null) {
                files.add(data.getData().toString());
            }
            if (!files.isEmpty())
                copiaFiles(files, destinationFolder);
        } else if (requestCode == 919) {
            // cierro la actividad de pref
            activity.finish();
        }
    }

    /**
     * Enqueues one DownloadWorker job per URI with type MUEVE, the source and the target
     * subfolder; the call returns at once and reports no per-file outcome here.
     */
    private void copiaFiles(ArrayList<String> originPaths, String destinationSubFolder) {
        for (String origin : originPaths) {
            Intent intent = new Intent(Aplicacion.instance, DownloadWorker.class);
            intent.putExtra("tipo", DownloadWorker.DownloadType.MUEVE.code);
            intent.putExtra("url", origin);
            intent.putExtra("folder", destinationSubFolder);
            DownloadWorker.enqueueFromIntent(intent);
        }
    }

    /**
     * Starts the legacy move flow; the file chooser opens on dismiss, so it appears whether the
     * user taps OK or closes the dialog another way.
     */
    private void moveDataToPublicFolders() {
        new AlertDialogBuilder.Builder(getContext())
                .setTitle(R.string.prf_mig_data)
                .setMessage(R.string.now_sel_files)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(dialogInterface -> selectFilesToMove())
                .create().show();
    }

    /**
     * Opens the app's own chooser rooted at "oruxmaps" under the storage root, files only and
     * multi-select; the result comes back as ACTIVITY_SELECT_FILES_TO_MOVE.
     */
    private void selectFilesToMove() {
        Context context = getContext();
        if (context == null)
            return;
        File oruxRoot = new File(FileUtils.getStorageRoot(), "oruxmaps");
        Intent intent = new Intent(context, MiFileChooserActivity.class);
        intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.FilesOnly);
        intent.putExtra("allow_root", false);
        intent.putExtra("rootpath", (Parcelable) new LocalFile(oruxRoot));
        intent.putExtra("multi_selection", true);
        startActivityForResult(intent, ACTIVITY_SELECT_FILES_TO_MOVE);
    }

    /**
     * Second instruction dialog; dismissing it, by any means, moves on to choosing the
     * destination.
     */
    private void filesToCopySelected(List<LocalFile> files) {
        new AlertDialogBuilder.Builder(getContext())
                .setTitle(R.string.prf_mig_data)
                .setMessage(R.string.now_sel_dir)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(dialogInterface -> selectDestinationFolder(files))
                .create().show();
    }

    /**
     * Stores the selection in the view model before launching, then picks a destination: a legacy
     * directory chooser in the app directory below Android 11, otherwise a document tree picker.
     */
    private void selectDestinationFolder(List<LocalFile> files) {
        savedStateViewModel.selectedFiles = files;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            File oruxRoot = new File(Aplicacion.instance.getAppDirectory());
            Intent intent = new Intent(getActivity(), MiFileChooserActivity.class);
            intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
            intent.putExtra("allow_root", false);
            intent.putExtra("rootpath", (Parcelable) new LocalFile(oruxRoot));
            intent.putExtra("multi_selection", false);
            startActivityForResult(intent, ACTIVITY_SELECT_DEST_FOLDER);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            try {
                Uri uri = Uri.parse(StorageHelper.toSafUri("/storage/emulated/0/"));
                intent.putExtra("android.provider.extra.INITIAL_URI", uri);
            } catch (Exception e) {
                // non problem. just start it normally
            }
            // Requests a persistable read/write grant so onActivityResult can take the persistable
            // permission on the returned tree.
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                startActivityForResult(intent, ACTIVITY_SELECT_DEST_FOLDER_SAF);
            } catch (Exception e) {
                // Shown when no activity handles the tree picker intent.
                Aplicacion.instance.showMessage(R.string.no_activity, 1);
            }
        }

    }

    /**
     * Moves each stored file into the chosen directory under its own name; the result list's first
     * entry must be a directory and a selection must exist.
     */
    private void moveFilesToFolder(List<LocalFile> files) {
        if (files == null || files.isEmpty() || !files.get(0).isDirectory()
                || savedStateViewModel == null || savedStateViewModel.selectedFiles == null) {
            Aplicacion.instance.showMessage(R.string.error, 0, 3);
            return;
        }
        launchProgressDialog();
        Aplicacion.instance.mainExecutor.submit(() -> {
            File destination = files.get(0);
            boolean ok = true;
            // The first failed move stops the loop with an error, and files moved before it stay
            // in the destination.
            for (File file : savedStateViewModel.selectedFiles) {
                try {
                    FileUtils.moveFile(file.getAbsolutePath(), new File(destination, file.getName()).getAbsolutePath());
                } catch (Exception e) {
                    Aplicacion.instance.showMessage(R.string.error, 0, 3);
                    ok = false;
                    break;
                }
            }
            if (ok)
                Aplicacion.instance.showMessage(R.string.ok_auth_strava, 0, 1);
            // Shows success only if every file moved, then dismisses the progress dialog whatever
            // the outcome.
            Aplicacion.instance.runOnMainThread(() -> dismissProgressDialog());
        });
    }

    /**
     * Copies each stored file into the chosen document tree under its own name; the source files
     * are left in place.
     */
    private void moveFilesToFolderSAF(Uri newUri) {
        if (newUri == null || savedStateViewModel == null || savedStateViewModel.selectedFiles == null) {
            Aplicacion.instance.showMessage(R.string.error, 0, 3);
            return;
        }
        launchProgressDialog();
        Aplicacion.instance.mainExecutor.submit(() -> {
            DocumentFile destination = DocumentFile.fromTreeUri(Aplicacion.instance, newUri);
            if (destination == null) {
                Aplicacion.instance.showMessage(R.string.error, 0, 3);
            } else {
                boolean ok = true;
                for (File file : savedStateViewModel.selectedFiles) {

                    // An empty MIME type is passed with the file's name; a null result means the
                    // file could not be created, which stops the loop.
                    DocumentFile newFile = destination.createFile("", file.getName());
                    if (newFile == null) {
                        Aplicacion.instance.showMessage(R.string.error, 0, 3);
                        ok = false;
                        break;
                    }
                    if (!copyFileToUri(Aplicacion.instance, file, newFile.getUri())) {
                        Aplicacion.instance.showMessage(R.string.error, 0, 3);
                        ok = false;
                        break;
                    }
                }
                if (ok)
                    Aplicacion.instance.showMessage(R.string.ok_auth_strava, 0, 1);
            }
            Aplicacion.instance.runOnMainThread(() -> dismissProgressDialog());
        });
    }

    /**
     * Streams a local file into a content URI; try-with-resources closes both streams, a null
     * output stream returns false, and any exception returns false.
     */
    private static boolean copyFileToUri(Context context, File src, Uri dest) {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = context.getContentResolver().openOutputStream(dest)) {
            if (out == null) return false;
            IoUtils.copy(in, out);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Imports a picked tree into the app's folders; it proceeds only when a URI was given and a
     * selection exists, and the dialog is indeterminate because no byte total is computed.
     */
    private void migrateFromPublicToInternalMemory(Uri oldUri) {
        if (oldUri == null || savedStateViewModel == null || savedStateViewModel.selectedFiles == null) {
            Aplicacion.instance.showMessage(R.string.error, 0, 3);
            return;
        }
        launchProgressDialog();
        progressDownloadDialog.setIndeterminate(true);
        Aplicacion.instance.mainExecutor.submit(() -> {
            DocumentFile source = DocumentFile.fromTreeUri(Aplicacion.instance, oldUri);
            if (source == null) {
                Aplicacion.instance.showMessage(R.string.error, 0, 3);
            } else {

                importFailed = false;
                // Looks only at top-level entries: files and directories with other names are
                // skipped.
                for (DocumentFile directory : source.listFiles()) {
                    if (directory.isDirectory()) {
                        String name = directory.getName();
                        if (name == null) continue;
                        switch (name) {
                            case "preferences":
                                // Each known name is recreated under the parent of the configured
                                // folder; for example, a "tracklogs" entry with footerText
                                // "/x/oruxmaps/tracklogs/" lands in "/x/oruxmaps/tracklogs",
                                // because File drops the trailing separator before getParentFile.
                                copyRecursiveContent(directory, new File(Aplicacion.instance.getAppDirectory() + AppConstants.PREFERENCES_PATH).getParentFile());
                                break;
                            case "tracklogs":
                                copyRecursiveContent(directory, new File(Aplicacion.instance.config.footerText).getParentFile());
                                break;
                            case "mapfiles":
                                copyRecursiveContent(directory, new File(Aplicacion.instance.config.groupName).getParentFile());
                                break;
                            case "dem":
                                copyRecursiveContent(directory, new File(Aplicacion.instance.config.message).getParentFile());
                                break;
                            case "geocaches":
                                copyRecursiveContent(directory, new File(Aplicacion.instance.config.jumpLabel).getParentFile());
                                break;
                            case "overlays":
                                copyRecursiveContent(directory, new File(Aplicacion.instance.config.overlayText).getParentFile());
                                break;
                            case "customwpts":
                                copyRecursiveContent(directory, new File(Aplicacion.instance.config.label).getParentFile());
                                break;
                            case "pictures":
                                copyRecursiveContent(directory, new File(Aplicacion.instance.config.iconName).getParentFile());
                                break;
                            case "cursors":
                                copyRecursiveContent(directory, new File(Aplicacion.instance.config.keyText).getParentFile());
                                break;
                            case "mapstyles":
                                copyRecursiveContent(directory, new File(Aplicacion.instance.config.name).getParentFile());
                                break;
                        }
                    }
                }
                // One message summarises the whole import, since copyRecursiveContent records
                // failures without stopping.
                if (importFailed)
                    Aplicacion.instance.showMessage(R.string.error, 0, 3);
                else
                    Aplicacion.instance.showMessage(R.string.ok_auth_strava, 0, 1);
            }
            // Dismissal is posted even when the tree could not be opened, so the dialog never
            // stays up after the worker ends.
            Aplicacion.instance.runOnMainThread(() -> dismissProgressDialog());
        });
    }

    /**
     * Mirrors a document tree into targetParentDir: a directory becomes a same-named folder whose
     * entries are copied recursively, and a file is copied to a same-named local file.
     */
    private void copyRecursiveContent(DocumentFile directory, File targetParentDir) {
        String directoryName = directory.getName();
        if (directory.isDirectory()) {
            DocumentFile[] entries = directory.listFiles();
            File targetChildDir = new File(targetParentDir, directoryName);
            // A folder that cannot be created or a failed copy marks the import as failed, so the
            // caller reports an error.
            if (!targetChildDir.mkdirs() && !targetChildDir.isDirectory())
                importFailed = true;
            // Recursion continues into the children even when their folder could not be created,
            // so each failed file also sets importFailed.
            for (DocumentFile entry : entries)
                copyRecursiveContent(entry, targetChildDir);
        } else {
            // Uses getContext() while running on the executor thread.
            if (!SafFileUtils.copyUriToFile(getContext(), directory.getUri(), new File(targetParentDir, directoryName)))
                importFailed = true;
        }
    }

    /**
     * Returns a task for the first configured folder that equals targetFolder exactly, checked in
     * this order, or null when none matches; a target differing only by a trailing separator
     * therefore matches none.
     */
    private ActivitySDMigrator.Migration getTask(String sourceFolder, String targetFolder) {
        Aplicacion app = Aplicacion.instance;
        String fileFilter;

        // headerText is compared null-safely because it may be unset, while the other configured
        // folders are dereferenced directly.
        if (app.config.groupName.equals(targetFolder) ||
                (app.config.headerText != null && app.config.headerText.equals(targetFolder))
        ) {
            // cambio carpeta de los mapas
            fileFilter = "(?si).*(db|backup|jpeg|jpg|png|webp|gif|bmp|tif|tiff|img|map|poi|mbtiles|json|rmap|ozf2|shm|wal|omdb|pdf|MapsImages\\.db|otrk2\\.xml)$";
            String finalNewFolder = appendFileSeparator(targetFolder);
            // Runs on the worker thread only after a successful copy: it moves the POI database
            // path along with the maps and reloads the map database.
            Runnable completedRunnable = () -> {
                if (app.config.yLabel != null && app.config.yLabel.startsWith(sourceFolder)) {
                    // Replaces every occurrence of the old prefix; for example "/a/maps/poi/x.db"
                    // with source "/a/maps/" and target "/b/maps/" becomes "/b/maps/poi/x.db".
                    app.config.yLabel = app.config.yLabel.replace(sourceFolder, finalNewFolder);
                    savePref("poi_map", app.config.yLabel);
                }
                app.dataStore.reload(2);
            };
            return new MigrationTask(sourceFolder, finalNewFolder, fileFilter, completedRunnable);
        } else if (app.config.footerText.equals(targetFolder)) {
            // cambio carpeta de los tracks
            fileFilter = "(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson|jpeg|jpg|png|webp|gif|bmp)$";
            return new MigrationTask(sourceFolder, appendFileSeparator(targetFolder), fileFilter, null);
        } else if (app.config.name.equals(targetFolder)) {
            // cambio mapstyles
            fileFilter = ".*";
            return new MigrationTask(sourceFolder, appendFileSeparator(targetFolder), fileFilter, null);
        } else if (app.config.message.equals(targetFolder)) {
            // cambio de carpeta de los dem
            fileFilter = "(?si).*\\.(hdr|dem|hgt)$";
            return new MigrationTask(sourceFolder, appendFileSeparator(targetFolder), fileFilter, null);
        } else if (app.config.overlayText.equals(targetFolder)) {
            // cambio de carpeta de los overlays
            fileFilter = "(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson|jpeg|jpg|png|webp|gif|bmp)$";
            return new MigrationTask(sourceFolder, appendFileSeparator(targetFolder), fileFilter, null);
        } else if (app.config.jumpLabel.equals(targetFolder)) {
            // cambio de carpeta de los geocaches
            fileFilter = "(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson|jpeg|jpg|png|webp|gif|bmp)$";
            return new MigrationTask(sourceFolder, appendFileSeparator(targetFolder), fileFilter, null);
        } else if (app.config.keyText.equals(targetFolder)) {
            // cambio de carpeta de los cursores
            fileFilter = ".*";
            return new MigrationTask(sourceFolder, appendFileSeparator(targetFolder), fileFilter, null);
        } else if (app.config.label.equals(targetFolder)) {
            // cambio de carpeta de los customwpts
            fileFilter = ".*";
            return new MigrationTask(sourceFolder, appendFileSeparator(targetFolder), fileFilter, null);
        } else if (app.config.iconName.equals(targetFolder)) {
            // cambio de carpeta de las fotos
            fileFilter = ".*";
            return new MigrationTask(sourceFolder, appendFileSeparator(targetFolder), fileFilter, null);
        }

        return null;
    }

    /**
     * Lives through configuration changes, keeping the legacy selection between the file chooser
     * and the destination picker.
     */
    public static class MigrationViewModel extends Attributes2 {
        public List<LocalFile> selectedFiles;
    }

    /**
     * Runs on the main looper and turns worker message codes into UI updates; messages are ignored
     * once the fragment is collected or detached from its activity.
     */
    public static class MigrationHandler extends Handler {

        public final WeakReference<FragmentPreferencesStorage> taskRef;

        public MigrationHandler(FragmentPreferencesStorage task) {
            super(Looper.getMainLooper());
            taskRef = new WeakReference<>(task);
        }

        @Override
        public void handleMessage(Message msg) {

            FragmentPreferencesStorage task = taskRef.get();
            if (task != null && task.getActivity() != null) {
                switch (msg.what) {
                    case 0: {
                        // Code 0 resets the dialog text when a migration starts.
                        task.progressDownloadDialog.setMessage(task.getString(R.string.proceso_largo));
                        break;
                    }
                    case 1: {
                        Aplicacion.instance.showMessage(R.string.success_migration, 0, 1);
                        task.dismissProgressDialog();
                        break;
                    }
                    // Code 2 is a failed copy: it closes the dialog, deletes files this task
                    // copied and shows the source path with the task's error, which may be empty.
                    case 2: {
                        task.dismissProgressDialog();
                        task.deleteFiles((MigrationTask) msg.obj);
                        MigrationTask failed = (MigrationTask) msg.obj;
                        new AlertDialogBuilder.Builder(task.getActivity())
                                .setType(1)
                                .setMessage(task.getString(R.string.err_migration) + " " + failed.getSourcePath() + "\n\n"
                                        + (failed.getError() != null ? failed.getError() : "")
                                        + "\n\n"
                                        + task.getString(R.string.err_migration3))
                                .setPositiveButton(task.getString(R.string.ok), null)
                                .create().show();
                        break;
                    }
                    case 3: {
                        // Progress as a percentage in long arithmetic, for example 50,000,000 of
                        // 200,000,000 bytes gives 25; the size check avoids dividing by zero.
                        if (task.size > 0)
                            task.progressDownloadDialog.setProgress((int) (task.llevamos * 100 / task.size));
                        break;
                    }
                    case 4: {
                        // Code 4 names the file being copied, formatted into the moving_data
                        // string.
                        task.progressDownloadDialog.setMessage(task.getString(R.string.moving_data, msg.obj));
                        break;
                    }
                    case 8: {
                        // Code 8 is a user cancel: the partial copies are deleted as for a
                        // failure, and a neutral notice is shown.
                        task.deleteFiles((MigrationTask) msg.obj);
                        new AlertDialogBuilder.Builder(task.getActivity())
                                .setType(3)
                                .setMessage(task.getString(R.string.mig_canceled))
                                .setPositiveButton(task.getString(R.string.ok), null)
                                .create().show();
                        break;
                    }
                    case 12: {
                        task.dismissProgressDialog();
                        new AlertDialogBuilder.Builder(task.getActivity())
                                .setType(1)
                                .setMessage(task.getString(R.string.mig_no_space))
                                .setPositiveButton(task.getString(R.string.ok), null)
                                .create().show();
                        break;
                    }
                }
            }

            // Clears the payload so the recycled message no longer references the task.
            msg.obj = null;
        }
    }


    /**
     * An inner class so it can read the fragment's cancelled flag, update llevamos, post to
     * handler and resolve strings while copying on the worker thread.
     */
    public class MigrationTask implements ActivitySDMigrator.Migration {

        public final ArrayList files = new ArrayList<>();
        /**
         * Absolute paths this task wrote, used to roll back a failed or cancelled run; access goes
         * through the synchronized methods below.
         */
        public final ArrayList<String> copiedPaths = new ArrayList<>();
        public final String sourcePath;
        public final String destinationPath;
        public final String fileFilter;
        public final Runnable onComplete;
        /**
         * Cached by getSize; 0 means not yet computed, so an empty source is recomputed on each
         * call.
         */
        public long totalSize;
        public String errorMessage;

        public MigrationTask(String source, String destination, String fileFilter, Runnable onComplete) {
            this.sourcePath = source;
            this.destinationPath = destination;
            this.fileFilter = fileFilter;
            this.onComplete = onComplete;
        }

        /**
         * Sums lengths of files whose lowercased names match filter; names starting with "." are
         * skipped at any depth, and a null filter counts every file.
         */
        private long computeSize(File file, String filter) {
            long size = 0;
            if (file != null) {
                if (file.getName().startsWith(".")) return 0;
                if (file.isDirectory()) {
                    File[] children = file.listFiles();
                    if (children != null) {
                        for (File child : children) {
                            size += computeSize(child, filter);
                        }
                    }
                } else if (filter == null || file.getName().toLowerCase().matches(filter)) {
                    size = file.length();
                }
            }
            return size;
        }

        /**
         * True when a file's name does not match, or when a directory holds no matching file at
         * any depth; the scan stops at the first match.
         */
        private boolean hasNoMatch(File file, String filter) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        if (child.isFile()) {
                            if (child.getName().toLowerCase().matches(filter))
                                return false;
                        } else if (!hasNoMatch(child, filter))
                            return false;
                    }
                }
                return true;
            }
            return !file.getName().toLowerCase().matches(filter);
        }

        /**
         * Copies the matching contents of sourcePath into destinationPath; equal paths, or one
         * path as a string prefix of the other, are refused without setting errorMessage.
         */
        private boolean copyTree() {
            if (sourcePath.equals(destinationPath))
                return false;
            if (sourcePath.startsWith(destinationPath) || destinationPath.startsWith(sourcePath))
                return false;

            File src = new File(sourcePath);
            File dst = new File(destinationPath);
            if (!src.exists()) {
                errorMessage = src.getAbsolutePath() + " " + getString(R.string.err_file_no);
                return false;
            }
            if (!SafFileUtils.createDirectories(Aplicacion.instance, dst)) {
                errorMessage = dst.getAbsolutePath() + " " + getString(R.string.err_file_no1);
                return false;
            }

            // The source folder itself is not recreated: its children land directly in the
            // destination.
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!copyEntry(child, dst, fileFilter)) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Copies one entry; returns false to abort the whole run on cancel or error, and true for
         * skipped entries so the walk continues.
         */
        private boolean copyEntry(File src, File dst, String filter) {
            if (cancelled)
                return false;
            if (!src.exists()) {
                errorMessage = src.getAbsolutePath() + " " + getString(R.string.err_file_no);
                return false;
            }
            // Hidden entries are skipped, matching computeSize so skipped bytes are not in the
            // total.
            if (src.getName().startsWith(".")) return true;

            if (src.isDirectory()) {
                // Directories with no matching file anywhere below are skipped, so no empty
                // folders are created at the destination.
                if (hasNoMatch(src, filter)) return true;
                File destDir = new File(dst, src.getName());
                if (!SafFileUtils.createDirectories(Aplicacion.instance, destDir)) {
                    errorMessage = destDir.getAbsolutePath() + " " + getString(R.string.err_file_no1);
                    return false;
                }
                File[] children = src.listFiles();
                if (children != null) {
                    for (File child : children)
                        if (!copyEntry(child, destDir, filter))
                            return false;
                }
            } else if (src.getName().toLowerCase().matches(filter)) {
                // solo se copia si no existe en el destino o el origen es más reciente
                File dest = new File(dst, src.getName());
                // Copies when the destination is missing or older; for example a source modified
                // at 1000 over a destination at 900 is replaced, while equal times are left alone.
                if (!dest.exists() || src.lastModified() > dest.lastModified()) {
                    // The stale destination is deleted first; if that fails the run stops with
                    // err_file_no2.
                    if (dest.exists() && !SafFileUtils.deleteFile(Aplicacion.instance, dest)) {
                        errorMessage = dest.getAbsolutePath() + " " + getString(R.string.err_file_no2);
                        return false;
                    }
                    // Announces the file name before the copy so the dialog shows it while the
                    // copy runs.
                    handler.obtainMessage(4, src.getName()).sendToTarget();
                    if (!SafFileUtils.copyFileWithProgress(Aplicacion.instance, src, dest, null, 0L)) {
                        errorMessage = src.getAbsolutePath() + " " + getString(R.string.err_file_no3);
                        return false;
                    }
                    // Recorded only after a successful copy, so rollback deletes only files this
                    // run produced.
                    addCopiedPath(dest.getAbsolutePath());
                }
                // The file is counted even when the copy was skipped because the destination was
                // already up to date, so progress still reaches 100%. Only copied files are
                // recorded for a later deleteCopiedFiles.
                llevamos += dest.length();
                handler.sendEmptyMessage(3);
            }

            return true;
        }

        @Override
        public String getSourcePath() {
            return sourcePath;
        }

        @Override
        public long getSize() {
            // Lazy: the first call walks the source tree and later calls return the cached total.
            if (totalSize == 0)
                totalSize = computeSize(new File(sourcePath), fileFilter);
            return totalSize;
        }

        @Override
        public boolean needsMigration() {
            // Compares the stored strings exactly; the destination always carries a trailing
            // separator from getTask, so a source without one counts as different.
            return !sourcePath.equals(destinationPath);
        }

        @Override
        public boolean execute3() {
            boolean ok = copyTree();
            if (ok && onComplete != null)
                onComplete.run();
            return ok;
        }

        public synchronized void addCopiedPath(String path) {
            copiedPaths.add(path);
        }

        /**
         * Deletes every recorded copy; the handler runs this on the executor after a failed or
         * cancelled run.
         */
        public synchronized void deleteCopiedFiles() {
            for (String path : copiedPaths) {
                SafFileUtils.deleteFile(Aplicacion.instance, new File(path));
            }
        }

        @Override
        public String getError() {
            // Never null, so the handler can concatenate it directly into the error message.
            return errorMessage == null ? "" : errorMessage;
        }

        @Override
        public ArrayList getFiles() {
            return files;
        }
    }
}
