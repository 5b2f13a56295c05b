/*
 * Locates the BRouter profile folder, lists its .brf routing profiles and keeps the .rd5 segment
 * files in the sibling segments4 folder current. The profile path is detected once and cached in
 * the static profileDir, and every segment path is derived from its parent. An update check runs
 * on the application's executor and lists segments through SAF on Android 11 and later, or through
 * java.io.File below that. It picks the files older than the age limit, then either enqueues
 * downloads at once or posts a confirmation dialog to the main thread. Without folder access the
 * user is sent to the system folder picker, and onFolderPicked restarts the check.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.workers.DownloadWorker;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class BrouterSegments {

    /**
     * Cached result of getProfileNames; it stays null until a listing finds at least one profile,
     * and an empty listing leaves the previous value in place.
     */
    public static String[] profileNames;
    /**
     * Profile folder path ending in a separator, set lazily by detectProfileDir through
     * getProfileDir.
     */
    public static String profileDir;

    public static boolean isBrfFile(File dir, String name) {
        return name.endsWith(".brf");
    }

    /**
     * Removes every occurrence of .brf from the name, so trekking.brf becomes trekking.
     */
    public static String brfBaseName(File file) {
        return file.getName().replace(".brf","");
    }

    public static String[] newStringArray(int size) {
        return new String[size];
    }

    /**
     * Returns the cached names unless refresh is true or nothing is cached yet. With SAF enabled
     * and the folder present, it lists the folder as a DocumentFile and keeps .brf names that
     * don't start with OM_ and whose URI resolves to a file path. Otherwise it lists the folder
     * directly and keeps every .brf file. Names are stored without the extension and sorted by
     * String.compareTo, so uppercase names come before lowercase ones. If the folder can't be read
     * or holds no match, the earlier cached value, possibly null, is returned.
     */
    public static String[] getProfileNames(boolean refresh) {
        if (profileNames != null && !refresh) return profileNames;
        File file = new File(getProfileDir());
        Aplicacion app = Aplicacion.instance;

        if (app.config.useSaf && file.exists()) {
            DocumentFile documentFile = SafFileUtils.findDocumentFile(app, file, true, false, false);
            if (documentFile != null) {
                DocumentFile[] docs = documentFile.listFiles();
                List<String> list = new ArrayList<>();
                for (DocumentFile doc : docs) {
                    String fileName = doc.getName();
                    if (fileName != null && fileName.endsWith(".brf") && !fileName.startsWith("OM_")) {
                        if (UriResolver.getPath(app, doc.getUri())!=null){
                            list.add(fileName.replace(".brf",""));
                        }
                    }
                }
                if (!list.isEmpty()) {
                    list.sort(String::compareTo);
                    profileNames = list.toArray(new String[0]);
                }
            }
        } else {
            File[] files = file.listFiles((fileDir, name) -> isBrfFile(fileDir, name));
            if (files != null && files.length > 0){
                profileNames = Arrays.stream(files)
                        .map(fileElem -> brfBaseName(fileElem))
                        .sorted(String::compareTo)
                        .toArray( size -> newStringArray(size));
            }
        }
        return profileNames;
    }

    /**
     * Stops at the first folder that exists: the fixed primary-storage path first, then the same
     * relative path under each external storage root in the order returned. A root without a
     * trailing separator gets one before the relative path is appended.
     */
    public static void detectProfileDir() {
        // Try primary hardcoded path first
        profileDir = "/storage/emulated/0/Android/media/btools.routingapp/brouter/profiles2/";

        File directory = new File(profileDir);
        if (directory.exists()) return;

        // Fallback: scan external storage roots for Android/media path
        List<String> roots = Arrays.asList(SafFileUtils.getExternalStorageRoots(Aplicacion.instance));
        for (String root : roots) {
            if (!root.endsWith(File.separator)) root += File.separator;
            String candidate = root + "Android/media/btools.routingapp/brouter/profiles2/";
            directory = new File(candidate);
            if (directory.exists()) {
                profileDir = candidate;
                return;
            }
        }
        // If none found, profileDir stays as the primary path
    }

    /**
     * Detection runs only on the first call; later calls return the cached path even if folders
     * have since appeared or vanished.
     */
    public static String getProfileDir() {
        if (profileDir == null) {
            detectProfileDir();
        }
        return profileDir;
    }


    /**
     * Names the 5-degree cell holding the point after its south-west corner. Casting truncates
     * toward zero, so negative coordinates are shifted one cell further: lat 47.3, lon 8.6 give 45
     * and 5, so E5_N45.rd5. For lat -12.3, (int) gives -12, -12/5*5 gives -10, and minus 5 gives
     * -15, so S15. For lon -0.5 the steps give 0 then -5, so W5.
     */
    public static String segmentName(double lat, double lon) {
        int latLow = (int) lat / 5 * 5;
        if (lat < 0) latLow -= 5;
        int lonLow = (int) lon / 5 * 5;
        if (lon < 0) lonLow -= 5;

        String latPre = lat < 0 ? "S" : "N";
        String lonPre = lon < 0 ? "W" : "E";

        return lonPre + Math.abs(lonLow) + "_" + latPre + Math.abs(latLow) + ".rd5";
    }

    // Tells the user that the segment is missing and offers to download it
    public static void showSegmentNotFound(MiSherlockFragmentActivity context, double lat, double lon) {
        new AlertDialogBuilder.Builder(context)
                .setType(3)
                .setTitle("Brouter")
                .setMessageRes(R.string.seg_not_found)
                .setPositiveButton(R.string.yes, (DialogInterface dialog, int id) -> downloadMissingSegment(lat, lon, dialog, id))
                .setNegativeButton(R.string.no, null)
                .create()
                .show();
    }

    // Downloads the segment that contains the given point
    public static void downloadMissingSegment(double lat, double lon, DialogInterface dialog, int id) {
        // dialog and id are unused; they only let this method act as the dialog's click listener.
        // The file goes to segments4 beside the profile folder: for .../brouter/profiles2/ the
        // parent is .../brouter, so the target is .../brouter/segments4.
        String name = segmentName(lat, lon);
        DownloadWorker.enqueue("http://brouter.de/brouter/segments4/" + name,
                DownloadWorker.DownloadType.GENERIC.code, name, new File(new File(getProfileDir()).getParentFile(), "segments4/").getAbsolutePath(), false);
    }

    /**
     * Checks the RD5 files for update when necessary
     *
     * @param context  Current activity
     * @param checkAge Only consider files older than 30 days, otherwise all files
     * @param force    Query the user if new files are found, even when configured to update without asking
     * @param silent   Show the option to update without asking in the dialog
     */
    public static void checkSegments(MiSherlockFragmentActivity context, boolean checkAge, boolean force, boolean silent) {
        // Only this weak reference reaches the update dialog, which returns early if the activity
        // is gone by the time the check finishes.
        WeakReference<MiSherlockFragmentActivity> contextRef = new WeakReference<>(context);
        // With checkAge false the limit is 0, so any file modified before now counts as stale and
        // all segments are offered; scheduleUpdate later reads that zero limit as the update-all
        // case.
        long maxAge = checkAge ? 2592000000L : 0; // 30 days
        Aplicacion.instance.mainExecutor.execute(() -> {
            // Detect if we have access to the folder
            checkSegmentFiles(context, force, silent, maxAge, contextRef);
        });
    }

    public static boolean isRd5File(File dir, String name) {
        return name.endsWith(".rd5");
    }

    /**
     * On Android 11 and later the segments4 folder must be reachable through SAF; if it isn't, the
     * access prompt is posted to the UI thread and nothing is checked. Only .rd5 entries whose URI
     * resolves to a real path are kept. fileList and docFileList are filled together, so the same
     * index names the same file in both, which checkSegmentUpdates relies on when it reads ages
     * from docFiles.
     */
    public static void checkSegmentFiles(MiSherlockFragmentActivity context, boolean force, boolean silent, long dayslimit, WeakReference<MiSherlockFragmentActivity> contextRef) {
        /* Check for SAF access. Advise the user if it is missing */
        File baseDir = new File(getProfileDir()).getParentFile();
        File filePath = new File(baseDir, "segments4/");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            DocumentFile docFile = SafFileUtils.findDocumentFile(context, filePath, true, false, true);
            if (docFile == null) {
                context.runOnUiThread(() -> showDownloadPrompt(context));
                return;
            }
            DocumentFile[] files = docFile.listFiles();
            List<File> fileList = new ArrayList<>();
            List<DocumentFile> docFileList = new ArrayList<>();
            for (DocumentFile df : files) {
                if (df.getName() != null && df.getName().endsWith(".rd5")) {
                    String realPath = UriResolver.getPath(context, df.getUri());
                    if (realPath != null) {
                        docFileList.add(df);
                        fileList.add(new File(realPath));
                    }
                }
            }
            checkSegmentUpdates(force, silent, fileList, docFileList, dayslimit, contextRef);
        } else {
            // Below Android 11: use java.io.File
            File[] files = filePath.listFiles((dir, name) -> isRd5File(dir, name));
            if (files != null) {
                checkSegmentUpdates(force, silent, CollectionUtils.toList(files), null, dayslimit, contextRef);
            }
        }
    }

    /**
     * Checks files that are older than the given age
     *
     * @param force      Don't use the setting to update without asking, just prompt
     * @param silent     Show the option to update without asking in the dialog
     * @param dayslimit  Maximum acceptable age, in milliseconds
     * @param contextRef Weak reference to the activity context (prevents memory leaks)
     */
    public static void checkSegmentUpdates(boolean force, boolean silent, List<File> files, List<DocumentFile> docFiles, long dayslimit, WeakReference<MiSherlockFragmentActivity> contextRef) {

        // An empty list ends the check without any dialog.
        if (files.isEmpty()) return;
        // Accumulates the byte length of every stale file; showUpdateDialog converts it to
        // megabytes for display.
        long mblimit = 0;
        ArrayList<File> toUpdateSegments = new ArrayList<>();

        long now = System.currentTimeMillis();
        for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            // Age in milliseconds, taken from the DocumentFile timestamp when SAF lists were given
            // and from the File otherwise; only files strictly older than dayslimit are queued.
            long diff = docFiles == null ? now - f.lastModified() : now - docFiles.get(i).lastModified();
            if (diff > dayslimit) {
                toUpdateSegments.add(f);
                mblimit += f.length();
            }
        }
        if (toUpdateSegments.isEmpty()) return;

        // With the br_upd_aks preference on and force false, downloads start without a dialog if
        // permissions are granted; otherwise RoutePlanner.brouterChecked is reset to false and
        // nothing is downloaded.
        if (!force && PreferenceStore.getPreferences(Aplicacion.instance.config.prefsName).getBoolean("br_upd_aks", false)) {
            if (PermissionHelper.hasPermissions()) downloadSegments(toUpdateSegments);
            else RoutePlanner.brouterChecked = false;
            return;
        } else {
            // The last argument turns a zero age limit into the dialog's force flag, which selects
            // the update-all text.
            scheduleUpdate(contextRef, mblimit, toUpdateSegments, silent, dayslimit == 0);
        }
    }

    /**
     * Each file is requested under its own name and into the folder it already lives in.
     */
    public static void downloadSegments(ArrayList<File> toUpdateSegments) {
        for (File f : toUpdateSegments) {
            String fileName = f.getName();
            DownloadWorker.enqueue("http://brouter.de/brouter/segments4/" + fileName,
                    DownloadWorker.DownloadType.GENERIC.code, fileName, f.getParentFile().getAbsolutePath(), false);
        }
    }

    public static void showBrouterAccessWarning(MiSherlockFragmentActivity context) {
        // The message shows the BRouter base folder (the parent of the profile folder) and the app
        // name; yes opens the system folder picker.
        new AlertDialogBuilder.Builder(context).setTitleRes(R.string.warning).setType(3)
                .setMessage(context.getString(R.string.no_brouter_access, new File(getProfileDir()).getParent(), context.getString(R.string.app_name)))
                .setPositiveButton(R.string.yes, (DialogInterface dialog, int id) -> openDocumentTree(context, dialog, id))
                .setNegativeButton(R.string.no, null)
                .create().show();
    }

    // Shows a dialog with a button to give access to the BRouter folder
    public static void showDownloadPrompt(MiSherlockFragmentActivity context) {
        showBrouterAccessWarning(context);
    }

    /**
     * Launches the system tree picker and asks for persistable read and write access. On Android 8
     * and later it tries to open the picker at the BRouter base folder, and if building that URI
     * throws, the picker opens without a hint. The result returns to the activity under request
     * code 9012; if no activity can handle the intent, a message is shown instead.
     */
    public static void openDocumentTree(MiSherlockFragmentActivity context, DialogInterface dialog, int id) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Uri initialUri = Uri.parse(StorageHelper.toSafUri(new File(getProfileDir()).getParent()));
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
            } catch (Exception e) {
                // fall back to no initial URI hint
            }
        }
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            context.startActivityForResult(intent, 9012);
        } catch (Exception e) {
            Aplicacion.instance.showMessage(R.string.no_activity, Toast.LENGTH_LONG);
        }
    }

    /**
     * Takes a persistable grant on the picked URI so access outlasts the session, then checks
     * whether the profile folder is now reachable through SAF. Only then does it rerun the check
     * with no age limit, with force set so the dialog always appears, and with the auto-update
     * checkbox hidden. A null intent or null data does nothing.
     */
    public static void onFolderPicked(MiSherlockFragmentActivity context, Intent intent) {
        DocumentFile doc = null;
        if (intent != null && intent.getData() != null) {
            int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            Aplicacion.instance.getContentResolver().takePersistableUriPermission(intent.getData(), takeFlags);
            doc = SafFileUtils.findDocumentFile(Aplicacion.instance, new File(getProfileDir()), true, false, false);
        }
        if (doc != null) checkSegments(context, false, true, false);
    }

    // Shows the update dialog on the main thread
    public static void scheduleUpdate(WeakReference<MiSherlockFragmentActivity> contextRef, long mblimit, ArrayList<File> toUpdateSegments, boolean silent, boolean force) {
        // Posts to the main thread because the check runs on the executor and dialogs must be
        // built on the UI thread.
        Aplicacion.instance.runOnMainThread(() -> showUpdateDialog(contextRef, silent, force, mblimit, toUpdateSegments));
    }

    public static void showUpdateDialog(WeakReference<MiSherlockFragmentActivity> mActivityWeakReference, boolean silent, boolean force, long mblimit, ArrayList<File> toUpdateSegments) {

        // The activity may have closed while the check ran, in which case no dialog is shown.
        MiSherlockFragmentActivity activity = mActivityWeakReference.get();
        if (activity == null || activity.destroyed || activity.isFinishing()) return;

        @SuppressLint("InflateParams") View dview = View.inflate(activity, R.layout.dialog_ask_brouter, null);
        CheckBox cb = dview.findViewById(R.id.cb);
        // The auto-update checkbox is only visible when silent is true; hidden or not, its state
        // is saved when the dialog closes.
        if (!silent) cb.setVisibility(View.GONE);
        TextView tv = dview.findViewById(R.id.tv);
        // Bytes become megabytes with a US decimal point: 52428800/1024/1024 gives 50.00 mb.
        tv.setText(Aplicacion.instance.getString(force ? R.string.update_segs_all : R.string.update_segs, String.format(Locale.US, "%.2f mb", mblimit / 1024. / 1024.)));
        // Starts from the stored br_upd_aks value, so closing the dialog without touching the box
        // leaves the setting unchanged.
        cb.setChecked(PreferenceStore.getPreferences(Aplicacion.instance.config.prefsName).getBoolean("br_upd_aks", false));

        new CustomDialog.Builder(activity)
                .setTitleRes(R.string.data_update)
                .setView(dview)
                .setPositiveButton(R.string.yes, (dialog, which) -> onUpdateConfirmed(toUpdateSegments, dialog, which))
                .setNegativeButton(R.string.no, null)
                .setOnDismissListener(dialog -> saveAutoUpdateChoice(cb, dialog))
                .create().show();
    }

    /**
     * Enqueues every listed segment; the dialog arguments are ignored.
     */
    public static void onUpdateConfirmed(ArrayList<File> toUpdateSegments, DialogInterface dialog, int which) {
        downloadSegments(toUpdateSegments);
    }

    // Remembers whether segments are updated without asking
    public static void saveAutoUpdateChoice(CheckBox cb, DialogInterface dialog) {
        PreferenceStore.getPreferences(Aplicacion.instance.config.prefsName).edit().putBoolean("br_upd_aks", cb.isChecked()).apply();
    }

    /**
     * Copies every entry of the brouter asset folder into pFolder under its last path component.
     * An IOException from listing or copying ends the loop without notice and keeps the files
     * already copied.
     */
    public static void copyProfilesFromAssets(String pFolder) {
        try {
            String[] filesList = Aplicacion.instance.getAssets().list("brouter");
            if (filesList != null) for (String item : filesList) {
                int idx = Math.max(0, item.lastIndexOf("/"));
                FileUtils.copyAsset("brouter/" + item, new File(pFolder, item.substring(idx)).getAbsolutePath());
            }
        } catch (IOException ignored) {
        }
    }
}
