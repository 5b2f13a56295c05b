/*
 * Lets the user pick one of two track-database backups in a dialog and restore it by swapping file
 * names, and removes tracks whose coordinates duplicate another track. The OK handler goes through
 * onRestoreConfirmed and restoreChosenBackup to restoreFromPath, which queues swapBackupFiles on
 * the application's main executor. The swap holds the shared TrackDBAdapter's monitor and reopens
 * its open database handle afterwards. removeDuplicateTracks posts a start notification, groups
 * tracks by coordinate sum, passes the extra copies to the track helper and optional file
 * deletion, then posts an end notification.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.daos.TrackDBAdapter;
import com.obdera.oruxmaps.workers.SicamiDeleteWorker;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class BackupRestore {

    /**
     * Box 1 takes precedence when both are checked; with neither checked the path stays null and
     * restoreFromPath reports that no backup was selected.
     */
    public static void restoreChosenBackup(CheckBox cb1, File dbBackupFile1, CheckBox cb2, File dbBackupFile2) {
        String sdBackup = null;
        if (cb1.isChecked())
            sdBackup = dbBackupFile1.getAbsolutePath();
        else if (cb2.isChecked())
            sdBackup = dbBackupFile2.getAbsolutePath();
        restoreFromPath(sdBackup);
    }

    public static void showBackupDialog(Context context) {

        View rootView = View.inflate(context, R.layout.rest_bkup, null);
        CheckBox cb1 = (CheckBox) rootView.findViewById(R.id.cb_1);
        CheckBox cb2 = (CheckBox) rootView.findViewById(R.id.cb_2);

        // comprobar copias de seguridad
        File dbBackupFile1 = new File(Aplicacion.instance.getAppDirectory() + AppConstants.BACKUP_DIR, "oruxmapstracks.db" + ".backup");
        File dbBackupFile2 = new File(Aplicacion.instance.getAppDirectory() + AppConstants.BACKUP_DIR, "oruxmapstracks.db" + ".backup2");

        final DateFormat df = DateFormat.getDateInstance();
        // A missing or empty backup leaves its box disabled so it cannot be chosen. The size is
        // shown in MB with one decimal: 3,145,728 bytes / 1024 / 1024 gives "3.0".
        if (dbBackupFile1.exists() && dbBackupFile1.length() > 0) {
            double sizemb = dbBackupFile1.length() / 1024d / 1024d;
            cb1.setText(context.getString(R.string.backup_txt, "1", df.format(new Date(dbBackupFile1.lastModified())), String.format(Locale.getDefault(), "%.1f", sizemb)));
        } else
            cb1.setEnabled(false);

        if (dbBackupFile2.exists() && dbBackupFile2.length() > 0) {
            double sizemb = dbBackupFile2.length() / 1024d / 1024d;
            cb2.setText(context.getString(R.string.backup_txt, "2", df.format(new Date(dbBackupFile2.lastModified())), String.format(Locale.getDefault(), "%.1f", sizemb)));
        } else
            cb2.setEnabled(false);

        // mostrar dialogo
        final CheckBox tcb1 = cb1;
        final File tdbBackupFile1 = dbBackupFile1;
        final File tdbBackupFile2 = dbBackupFile2;
        // Cancel does nothing; OK passes both boxes and files on, and their check states are read
        // only after the button is pressed.
        new CustomDialog.Builder(context)
                .setView(rootView)
                .setTitle(R.string.rest_bkup)
                .setPositiveButton(R.string.ok, (dialog, which) -> onRestoreConfirmed(tcb1, tdbBackupFile1, cb2, tdbBackupFile2, dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * The dialog and button index are ignored; the choice is read on the main executor, not inside
     * the click callback.
     */
    public static void onRestoreConfirmed(CheckBox cb1, File dbBackupFile1, CheckBox cb2, File dbBackupFile2, DialogInterface dialog, int which) {
        Aplicacion.instance.mainExecutor.execute(() -> restoreChosenBackup(cb1, dbBackupFile1, cb2, dbBackupFile2));
    }

    public static void restoreFromPath(String sdBackup){

        if (sdBackup == null) {
            Aplicacion.instance.showMessage(R.string.no_bk_sel, 0, 3);
            return;
        }

        // The chosen backup's own file name is reused, so after the swap the previous database
        // sits where that backup was.
        File fileTracks = new File(Aplicacion.instance.getAppDirectory() + AppConstants.PATH_SEPARATOR,  "oruxmapstracks.db");
        final File backupFile = new File(sdBackup);

        // The temporary name is in the backup directory, on the same storage as both files.
        File temp = new File(Aplicacion.instance.getAppDirectory() + AppConstants.BACKUP_DIR, "." + System.currentTimeMillis());

        Aplicacion.instance.mainExecutor.execute(() -> swapBackupFiles(fileTracks, temp, backupFile));

    }

    public static void swapBackupFiles(File fileTracks, File temp, File backupFile) {
        synchronized (TrackDBAdapter.sharedInstance()) {
            // The three renames swap the files: live database to the temporary name, backup to the
            // live name, then the old database to the backup's name. The || chain stops at the
            // first failed rename, so later steps are skipped and error is set.
            boolean error = !fileTracks.renameTo(temp) || !backupFile.renameTo(fileTracks) || !temp.renameTo(backupFile);
            // A handle kept open (the waypoint list keeps one) still reads the file it opened: it is
            // opened again on the restored file.
            TrackDBAdapter adapter = TrackDBAdapter.sharedInstance();
            // Reopens only after a successful swap and only when a handle is already open, using
            // the same path, read-write.
            if (!error && adapter.database != null && adapter.database.isOpen()) {
                adapter.database.close();
                adapter.database = SQLiteDatabase.openDatabase(adapter.dbPath, null, SQLiteDatabase.OPEN_READWRITE);
            }

            if (error)
                Aplicacion.instance.showMessage(R.string.rest_err, 0, 1);
            else
                Aplicacion.instance.showMessage(R.string.rest_succ, 0, 1);
        }
    }

    /**
     * op_delete decides whether the duplicates' files are also deleted; the count returned is
     * shown in the end notification and stays 0 otherwise.
     */
    public static void removeDuplicateTracks(boolean op_delete) {

        // indicar progreso
        final NotificationCompat.NotificationBuilder startBuilder = new NotificationCompat.NotificationBuilder(Aplicacion.instance, "gen_chan")
                .setSmallIcon(R.drawable.botones_orux)
                .setContentTitle(Aplicacion.instance.getString(R.string.remove_dupl))
                .setProgress(0, 100, true)
                .setContentText(Aplicacion.instance.getString(R.string.proceso_largo))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(Aplicacion.instance.getString(R.string.proceso_largo)))
                .setOngoing(true)
                .setPriority(0);
        final NotificationHelper notificationHelper = NotificationHelper.from(Aplicacion.instance);
        // Without notification permission nothing is posted, but the scan and removal still run.
        if (PermissionChecker.checkSelfPermission(Aplicacion.instance, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED)
            Aplicacion.instance.post(() -> notifyProgressStart(notificationHelper, startBuilder));

        // contar y eliminar duplicados
        List<Track> allTracks = TrackDbHelper.loadAllTracks(false, false);
        HashMap<Long, Track> verified = new HashMap<>();
        List<Track> duplicates = new ArrayList<>();

        for (Track testTrack : allTracks) {

            // Each track is reloaded by id; a null result is skipped and is neither kept nor
            // counted as a duplicate.
            Track t = TrackDbHelper.loadTrack(testTrack.trackId, true, true, false);
            if (t == null) continue;
            long sum = t.sumCoordinates();

            // Tracks with equal coordinate sums count as copies, and the highest trackId is kept:
            // with ids 5 then 9, 5 is not greater than 9, so 5 goes to duplicates and 9 replaces
            // it in verified.
            Track vt = verified.get(sum);
            if (vt == null)
                verified.put(sum, t);
            else if (vt.trackId > t.trackId)
                duplicates.add(t);
            else {
                duplicates.add(vt);
                verified.put(sum, t);
            }
        }
        int deleted = 0;
        // With no duplicates nothing is refreshed, stored or deleted, and deleted stays 0.
        if (!duplicates.isEmpty()) {
            StorageUtils.refreshMedia(true);
            TrackDbHelper.storeTracks(duplicates, true);
            if (op_delete)
                deleted = SicamiDeleteWorker.deleteFiles(duplicates);
        }

        // indicar progreso terminado
        final NotificationCompat.NotificationBuilder endBuilder =
                new NotificationCompat.NotificationBuilder(Aplicacion.instance, "gen_chan")
                        .setSmallIcon(R.drawable.botones_orux)
                        .setContentTitle(Aplicacion.instance.getString(R.string.remove_dupl))
                        .setProgress(100, 100, false)
                        .setContentText(Aplicacion.instance.getString(R.string.rem_tracks, duplicates.size(), deleted))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(Aplicacion.instance.getString(R.string.rem_tracks, duplicates.size(), deleted)))
                        .setOngoing(false)
                        .setPriority(0);
        if (PermissionChecker.checkSelfPermission(Aplicacion.instance, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED)
            Aplicacion.instance.post(() -> notifyProgressEnd(notificationHelper, endBuilder));
    }

    public static void notifyProgressStart(NotificationHelper notificationHelper, NotificationCompat.NotificationBuilder startBuilder) {
        // Both notifications use id 323, so the end notification is posted under the same id as
        // the start one.
        notificationHelper.notify(323, startBuilder.build());
    }

    public static void notifyProgressEnd(NotificationHelper notificationHelper, NotificationCompat.NotificationBuilder endBuilder) {
        notificationHelper.notify(323, endBuilder.build());
    }


}
