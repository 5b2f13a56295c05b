/*
 * Base for preference screens whose entries hold folder paths: subclasses give the XML, and
 * goPreferences attaches one of the two folder listeners to their entries. One listener opens a
 * directory chooser at the entry's current value (request 0). The other first offers the storage
 * volumes, then a confirmation dialog, then the chooser (request 49). The field tipo remembers
 * which entry is being edited, because the chooser result arrives later in onActivityResult. A
 * chosen folder that is not a storage root is written back with a trailing separator, may trigger
 * a SAF access request (request 42), and is reported to onFileSelected.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.DocumentsContract;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiFileChooserActivity;
import com.obdera.oruxmapsbeta.R;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;
import java.util.List;

import unnamed.AlertDialogBuilder;
import unnamed.AppConstants;
import unnamed.ListDialogBuilder;
import unnamed.SafFileUtils;
import unnamed.StorageHelper;

public abstract class FragmentPreferencesFilePickerAbstract extends FragmentPreferencesAbstract {
    /**
     * Key of the preference whose folder is being chosen; it is saved and restored with the
     * instance state so a result delivered after recreation still finds its entry.
     */
    String tipo;
    /**
     * Request code whose successful result only sets hayCambios and touches no preference.
     */
    final static int ACTIVITY_CHANGES=434;
    // -- abstract
    public abstract int getXmlResource();
    public abstract void goPreferences();

    /**
     * Hook run after an entry's path has been replaced, with the old value for comparison; it does
     * nothing by default, and this class always passes false for centraLayer.
     */
    public void onFileSelected(String key, String newVal, String oldVal, boolean centraLayer){

    }

    // -- comunes
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        if (savedInstanceState != null) tipo = savedInstanceState.getString("tipo");
        // The XML must be inflated before goPreferences so subclasses can look up and wire its
        // entries.
        setPreferencesFromResource(getXmlResource(), rootKey);
        goPreferences();
    }



    /**
     * Both listeners are held in fields so onDisplayPreferenceDialog can recognise them by
     * reference; an equivalent lambda created elsewhere would not match and would get the normal
     * edit dialog.
     */
    final Preference.OnPreferenceClickListener changeFolderListener = preference -> launchIntent(preference);

    final Preference.OnPreferenceClickListener changeFolderListener2 = preference -> selectIntExt(preference);


    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // folder preferences open their own chooser instead of the edit dialog
        if (preference.getOnPreferenceClickListener()!=changeFolderListener && preference.getOnPreferenceClickListener()!=changeFolderListener2)
            super.onDisplayPreferenceDialog(preference);
    }

    private boolean launchIntent(Preference preference){
        Intent intent = new Intent( getActivity(),MiFileChooserActivity.class);
        intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
        tipo = preference.getKey();
        try {
            // If the entry is not an EditTextPreference, or its text cannot build a LocalFile, the
            // chooser starts at the app directory instead.
            String ruta = ((EditTextPreference) preference).getText();
            intent.putExtra("rootpath", (Parcelable) new LocalFile(ruta));
        } catch (Exception ex) {
            intent.putExtra("rootpath", (Parcelable) new LocalFile(Aplicacion.instance.getAppDirectory()));
        }
        startActivityForResult(intent, 0);
        return true;
    }

    /**
     * True when the path is exactly a storage volume root, found by cutting each external media
     * dir at "/Android/". E.g. "/storage/emulated/0/Android/media/x" gives "/storage/emulated/0",
     * and File normalises "/storage/emulated/0/" to the same string, so that choice is rejected.
     */
    private boolean notAllowed(String ruta){
        boolean ret=false;
        String dir=new File(ruta).getAbsolutePath();
        final String[] paths=SafFileUtils.getExternalMediaDirPaths(Aplicacion.instance);
        for (String pa: paths){
            String pa2;
            int ind=pa.indexOf("/Android/");
            if (ind>-1)
                pa2=pa.substring(0,ind);
            else
                pa2=pa;
            if (dir.equals(pa2))
                return true;
        }
        return ret;
    }
    private boolean selectIntExt(Preference preference) {
        final String[] paths=SafFileUtils.getExternalMediaDirPaths(Aplicacion.instance);
        tipo = preference.getKey();
        // With several volumes the picked one plus APP_FOLDER is stored and reported at once,
        // before the subfolder step; with one volume the subfolder step starts directly and
        // nothing is stored yet.
        if(paths.length>1) {
            new ListDialogBuilder.Builder(getActivity())
                    .setItems(paths, (dialog, which) -> {
                        final String pathchoosed=paths[which]+ AppConstants.APP_FOLDER;
                        // Looks up the entry through tipo rather than the clicked preference, so
                        // the saved key is what gets updated.
                        EditTextPreference et = (EditTextPreference) getPreferenceScreen().findPreference(tipo);
                        if (et!=null){
                            String old=et.getText();
                            et.setText(pathchoosed);

                            onFileSelected(tipo, pathchoosed, old, false);
                            selectSubfolder(pathchoosed);
                        }
                    })
                    .setTitle(getString(R.string.selec_dev))
                    .create()
                    .show();
        }
        else{
            selectSubfolder(paths[0]+ AppConstants.APP_FOLDER);
        }
        return true;
    }

    private void selectSubfolder(String pathChoosed){
        new AlertDialogBuilder.Builder(getActivity())
                .setType(3)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    Intent intent = new Intent( getActivity(),MiFileChooserActivity.class);
                    intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
                    // The chooser is told whether climbing to the root is allowed: only when
                    // scoped storage is off.
                    intent.putExtra("allow_root", !Aplicacion.instance.isScopedStorage());
                    try {
                        intent.putExtra("rootpath", (Parcelable) new LocalFile(pathChoosed));
                    } catch (Exception ex) {
                        intent.putExtra("rootpath", (Parcelable) new LocalFile(Aplicacion.instance.getAppDirectory()));
                    }
                    // Request 49 is handled exactly like request 0 in onActivityResult, so the
                    // folder chosen here overwrites the entry again.
                    startActivityForResult(intent, 49);

                })
                .setNegativeButton(R.string.cancel, null)
                .setTitle(getString(R.string.selec_dev))
                .setMessage(getString(R.string.sel_subf0)+"\n\n"+getString(R.string.sel_subf, pathChoosed))
                .create()
                .show();
    }

    private void showAuth(String pathChoosed){
        new AlertDialogBuilder.Builder(getActivity())
                .setType(1)
                .setMessage(getString(R.string.auth_sd)+" "+getString(R.string.auth_sd3))
                .setPositiveButton(getString(R.string.auth), (dialog, which) -> {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // EXTRA_INITIAL_URI exists only from API 26; if converting the path to a SAF
                    // URI fails, the system picker opens at its own default location.
                    if (Build.VERSION.SDK_INT >= 26) {
                        try {
                            final Uri safInitial=Uri.parse(StorageHelper.toSafUri(pathChoosed));
                            i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, safInitial);
                        }catch (Exception ignored){
                        }
                    }
                    i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        // The tree URI returned under request 42 is made persistent in
                        // onActivityResult; a missing document picker shows an error message
                        // instead.
                        startActivityForResult(i, 42);
                    } catch (Exception ex) {
                        Aplicacion.instance.showMessage(R.string.no_activity,1,3);
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .create()
                .show();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tipo",tipo);
    }
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code, so tipo and the entries
        // stay untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if( requestCode == ACTIVITY_CHANGES ){
            hayCambios=true;
            return;
        }
        if (requestCode == 42) {
            //uri selected
            final Uri treeUri = data.getData();
            try {
                final ContentResolver cr = getActivity().getContentResolver();
                // Taking the persistable grant keeps access to the tree after the app restarts;
                // any failure only shows a permission error.
                cr.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception ex){
                Aplicacion.instance.showMessage(R.string.err_permission,1,3);
            }


            return;
        }
        if( requestCode == 0 || requestCode == 49){
            if (data != null) {
                // obtain the first selected folder
                List<File> files = (List<File>) data.getSerializableExtra("results");
                String ruta = null;
                if (files != null) {
                    for (File archivo : files) {
                        ruta = archivo.getAbsolutePath();
                        break;
                    }
                }
                if (ruta != null && tipo != null) {
                    // A separator is always appended, e.g. "/sdcard/maps" becomes "/sdcard/maps/".
                    String path = ruta+ File.separatorChar;
                    EditTextPreference et = (EditTextPreference) getPreferenceScreen().findPreference(tipo);
                    if (et!=null){
                        if (notAllowed(path)){
                            Aplicacion.instance.showMessage(R.string.err_no_writable3,1,3);
                        } else {
                            String old = et.getText();
                            // The new path is stored before the writability check, so an
                            // unwritable folder stays selected while the authorisation dialog is
                            // offered.
                            et.setText(path);
                            if (!SafFileUtils.checkDirectoryWritable(Aplicacion.instance, new File(path))) {
                                showAuth(path);
                            }
                            // Runs right after showAuth returns, without waiting for the user's
                            // answer in that dialog.
                            onFileSelected(tipo, path, old, false);
                        }
                    }
                }
            }

        }
    }
}
