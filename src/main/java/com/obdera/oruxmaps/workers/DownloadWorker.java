/*
 * Runs one background file job per work request: downloading a URL into a folder (and extracting
 * it if it is a zip), replacing the online map-source XML, importing a profile, copying a content
 * or file URI into a folder, or sending a file to a paired watch. enqueue packs the job into
 * WorkManager input Data, and doWork rebuilds a DownloadTask from it and switches on its type to
 * pick a job method. The job methods record progress in task.state, and updateNotification turns
 * that state into a notification; its first post promotes the worker to the foreground.
 * Cancellation arrives either through WorkManager (onStopped) or through a broadcast whose action
 * is the work id. Both paths call cancelDownload, which marks the task CANCELLED and aborts the
 * running downloader or unzipper. The job methods check for CANCELLED once their blocking call
 * returns.
 */
package com.obdera.oruxmaps.workers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.Wearable;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import unnamed.Constants;
import unnamed.KmzArchiver;
import unnamed.MapSourcesChangedEvent;
import unnamed.FileUtils;
import unnamed.Geodesy;
import unnamed.FileDownloader;
import unnamed.ProfileImporter;
import unnamed.UriUtils;
import unnamed.PermissionHelper;
import unnamed.SafFileUtils;
import unnamed.BuildFlags;

/**
 * Implementing SafFileUtils.ProgressListener lets FileDownloader, SafFileUtils.moveFile and
 * FileUtils.copyStream report percentages to onProgress and read the cancel flag through
 * isCancelled.
 */
public class DownloadWorker extends Worker implements SafFileUtils.ProgressListener {
    /**
     * The same id is used for the foreground post and every later NotificationManager.notify, so
     * updates replace one notification instead of stacking.
     */
    public final int notificationId;

    /**
     * Stays null until doWork builds it; updateNotification returns immediately while it is null,
     * and cancelDownload only sets the flag in that case.
     */
    public DownloadTask task;
    /**
     * Built lazily by the first updateNotification; being null means the worker has not gone
     * foreground yet, and onProgress skips all updates until then.
     */
    public NotificationCompat.Builder notificationBuilder;

    /**
     * Set only by cancelDownload and read back through isCancelled by whichever helper holds this
     * worker as its listener.
     */
    public boolean cancelled;
    /**
     * Kept as fields, not locals, so cancelDownload can abort the transfer or extraction while
     * doWork is blocked inside it.
     */
    public FileDownloader downloader;
    public KmzArchiver unzipper;

    public DownloadWorker(Context context, WorkerParameters workerParameters){
        super(context,workerParameters);
        // A random int per worker instance, so concurrent workers normally post separate
        // notifications; it can be negative, which notification ids allow.
        notificationId = new Random().nextInt();
    }

    /**
     * Reads the same extra keys that enqueue writes. A missing "tipo" becomes 0, which doWork maps
     * to the first DownloadType, and a missing "keep" becomes false.
     */
    public static void enqueueFromIntent(Intent intent){
        enqueue(intent.getStringExtra("url"),
                intent.getIntExtra("tipo",0),
                intent.getStringExtra("name"),
                intent.getStringExtra("folder"),
                intent.getBooleanExtra("keep",false));
    }

    /**
     * doWork reads "tipo" back as an index into DownloadType.values(), so it must be an ordinal
     * between 0 and 14. enqueue never writes "append", so the PROFILE branch always reads its
     * default of false.
     */
    public static void enqueue(String url, int tipo, String name, String folder, boolean keep) {
        Data data = new Data.Builder()
                .putInt("tipo", tipo)
                .putBoolean("keep", keep)
                .putString("name", name)
                .putString("folder", folder)
                .putString("url", url)
                .build();
        WorkRequest worker = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setInputData(data)
                .addTag("downloader_worker")
                .build();
        WorkManager.getInstance(Aplicacion.instance).enqueue(worker);
    }

    public final DownloadTask createTask(String name, String url, DownloadType tipo) {
        String finalName = name;
        if (finalName == null) {
            finalName = url;
            if (url.startsWith("content:")){
                String uriName = UriUtils.getFileName(Aplicacion.instance, Uri.parse(url));
                if (uriName!=null) finalName = uriName;
            }
            int index = finalName.lastIndexOf(File.separator);
            if (index >= 0)finalName = finalName.substring(index + 1);
        }
        return new DownloadTask(finalName, tipo);
    }

    /**
     * Downloads a track or overlay and, unless it goes to the internal ".tracks" folder, hands the
     * saved file to ActivityMap2 as a VIEW intent. Both regexes ignore case, so "route.GPX" and
     * "photo.JPG" qualify.
     */
    public final void openDownloaded(String url, boolean isTrack, boolean tempFolder){
        task.state = DownloadState.DOWNLOADING;
        updateNotification();
        String folder = isTrack ? Aplicacion.instance.config.tracksDir : Aplicacion.instance.config.overlaysDir;
        if (tempFolder)
            folder = new File(Aplicacion.instance.getFilesDir(),".tracks").getAbsolutePath();

        // Passing false as the third argument turns off zip extraction, so a .zip or .kmz is kept
        // as a single file.
        String downloadedPath = downloadToFolder(url, new File(folder), false, false);
        if (!tempFolder &&task.state == DownloadState.DOWNLOADED && downloadedPath != null
                && (downloadedPath.matches("(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson)$")
                    || downloadedPath.matches("(?si).*\\.(jpeg|jpg|png|webp|gif|bmp)$")) ){
            Intent intent = new Intent(Aplicacion.instance, ActivityMap2.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.fromFile(new File(downloadedPath)));
            intent.putExtra("overlay",!isTrack);
            intent.putExtra("istrack",isTrack);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Aplicacion.instance.startActivity(intent);
        }
    }

    /**
     * Returns the saved file's path, or the folder itself when a zip was extracted, or null on any
     * failure or cancel. The checkNetwork flag is what enables extraction here; sendToGh is passed
     * inverted as the third argument of extract.
     */
    public final String downloadToFolder(String url, File folder, boolean checkNetwork, boolean sendToGh){
        task.state = DownloadState.DOWNLOADING;
        updateNotification();
        if (!folder.exists()) SafFileUtils.createDirectories(Aplicacion.instance, folder);
        // isWritable has already set ERROR, shown a message and refreshed the notification when it
        // returns false.
        if (!isWritable(folder.getAbsolutePath())) return null;

        Aplicacion.instance.showMessage(R.string.downloading_resource,1,4);

        String temp;
        downloader = new FileDownloader();
        downloader.setProgressListener(this);
        // The temp name is the SHA-1 of the URL, so the same URL always writes to the same temp
        // file. In keepResources builds, "recursos.zip" keeps its literal name, and the deletion
        // after extraction below skips it.
        if (BuildFlags.keepResources){
            if (url.endsWith("recursos.zip"))
                temp = "recursos.zip";
            else
                temp = Aplicacion.instance.hashSha1(url) + ".tmp";
        } else {
            temp = Aplicacion.instance.hashSha1(url) + ".tmp";
        }

        File tempFile= new File(folder, temp);
        FileDownloader.DownloadResult result = downloader.downloadResumable(url, tempFile.getAbsolutePath());
        // cancelDownload can set CANCELLED from the receiver or from onStopped() while the download is
        // running. The partial temp file is removed and no error message is shown.
        if (task.state == DownloadState.CANCELLED) {
            SafFileUtils.deleteFile(Aplicacion.instance, tempFile);
            return null;
        }
        // The existence of the temp file is the only success test; the returned result supplies
        // just the server's file name.
        if (tempFile.exists()) {
            //try unzip
            if (checkNetwork && (url.endsWith(".zip") || (result.fileName != null && result.fileName.endsWith(".zip")))){
                task.state = DownloadState.UNZIP;
                updateNotification();
                unzipper = new KmzArchiver();
                // Extracts next to the archive, into the destination folder itself. DEM and CURSOR
                // pass sendToGh true, so extract receives false for its last argument.
                if (unzipper.extract(tempFile.getAbsolutePath(), tempFile.getParent(), !sendToGh)) {
                    task.state = DownloadState.DOWNLOADED;
                    Aplicacion.instance.showMessage(R.string.msg_down_res_ok, 1, 1);
                } else {
                    task.state = DownloadState.ERROR;
                    Aplicacion.instance.showMessage(R.string.msg_down_res_ko, 1, 3);
                    SafFileUtils.deleteFile(Aplicacion.instance, tempFile);
                    updateNotification();
                    return null;
                }
                if (!BuildFlags.keepResources || !url.endsWith("recursos.zip"))
                    SafFileUtils.deleteFile(Aplicacion.instance, tempFile);
                updateNotification();
                // Returns the directory, not a file, because an archive can produce many files.
                return tempFile.getParent();
            }

            String tFileName = result.fileName;
            if (tFileName == null || tFileName.isEmpty()){
                int pos = url.lastIndexOf("/");
                if (pos > -1) tFileName = url.substring(pos +1);
            }
            // Rejects an empty name or one whose canonical path leaves the folder, such as a name
            // with ../ segments, and deletes the temp file so nothing is left behind.
            if (tFileName == null || tFileName.isEmpty() || !isInsideFolder(folder, new File(folder, tFileName))) {
                task.state = DownloadState.ERROR;
                Aplicacion.instance.showMessage(R.string.msg_down_res_ko, 1, 3);
                if (tempFile.exists()) SafFileUtils.deleteFile(Aplicacion.instance, tempFile);
                updateNotification();
                return null;
            }
            File newFile = new File(folder, tFileName);
            // An existing file with the target name is deleted first, so the move replaces it.
            if (newFile.exists()) SafFileUtils.deleteFile(Aplicacion.instance, newFile);
            // Passing this as the listener lets cancelDownload change task.state during the move,
            // which is why the state is checked again right after.
            SafFileUtils.moveFile(Aplicacion.instance, tempFile, newFile,this);
            if (task.state == DownloadState.CANCELLED || task.state == DownloadState.ERROR) {
                Aplicacion.instance.showMessage(R.string.msg_down_res_ko, 1, 1);
                updateNotification();
                return null;
            }
            Aplicacion.instance.showMessage(R.string.msg_down_res_ok, 1, 1);
            task.state = DownloadState.DOWNLOADED;
            updateNotification();
            return newFile.getAbsolutePath();
        } else{
            if (task.state != DownloadState.CANCELLED){
                Aplicacion.instance.showMessage(R.string.msg_down_res_ko, 1, 3);
                task.state = DownloadState.ERROR;
            }
            updateNotification();
            return null;
        }
    }

    /**
     * When wifi-only mode blocks the download, isNetworkAllowed has already marked the task ERROR;
     * otherwise the download runs with zip extraction enabled.
     */
    public final void downloadIfAllowed(String url, File destFolder){
        if (isNetworkAllowed()) downloadToFolder(url, destFolder, true, false);
    }

    /**
     * Writes the downloaded XML as config/customonlinemaps/onlinemapsources.xml. When that file
     * exists, overwrite true saves the new file under the first free onlinemapsources_N.xml name
     * (N from 2), leaving the old one in place. Overwrite false renames the old file to a
     * timestamped .backup and takes the main name.
     */
    public final void downloadOnlineMapSource(String url, boolean overwrite) {
        task.state = DownloadState.DOWNLOADING;
        updateNotification();

        Aplicacion.instance.showMessage(R.string.downloading_resource,1, 4);

        downloader = new FileDownloader();
        downloader.setProgressListener(this);
        String temp = Aplicacion.instance.hashSha1(url) + ".tmp";

        File customMapsSourcesDir = new File(new File(Aplicacion.instance.getAppDirectory(), Constants.CONFIG_DIR), "customonlinemaps");
        if (!customMapsSourcesDir.exists())
            customMapsSourcesDir.mkdirs();
        File output= new File(customMapsSourcesDir, temp);
        // The result is ignored; whether the output file exists decides success.
        downloader.downloadResumable(url, output.getAbsolutePath());
        if (task.state == DownloadState.CANCELLED) {
            SafFileUtils.deleteFile(Aplicacion.instance, output);
            return;
        }
        if (output.exists()) {
            File newProfile = new File(customMapsSourcesDir, "onlinemapsources.xml");
            if (newProfile.exists()) {
                if (overwrite) {
                    int i = 2;
                    // Probes upward from 2; if _2 and _3 exist, the new file becomes
                    // onlinemapsources_4.xml.
                    while (new File(customMapsSourcesDir, "onlinemapsources_" + i + ".xml").exists()) {
                        i++;
                    }
                    final String newName = "onlinemapsources_" + i + ".xml";
                    newProfile = new File(customMapsSourcesDir, newName);
                } else {
                    // Uses the yy_MM_dd_HHmmss pattern with Locale.US, so the backup name uses
                    // ASCII digits whatever the device locale is.
                    DateFormat dateFormat = new SimpleDateFormat("yy_MM_dd_HHmmss", Locale.US);
                    String date = dateFormat.format(new Date());
                    newProfile.renameTo(new File(customMapsSourcesDir, "onlinemapsources_" + date + ".xml.backup"));
                }
            }
            output.renameTo(newProfile);

            // Reloads the source list and the data store, then posts MapSourcesChangedEvent on the
            // progress notifier, so the new XML takes effect without a restart.
            Aplicacion.instance.dataStore.getOnlineMapSources().reload();
            Aplicacion.instance.dataStore.refresh();
            Aplicacion.instance.progressNotifier.post(new MapSourcesChangedEvent());
            task.state = DownloadState.DOWNLOADED;
            Aplicacion.instance.showMessage(R.string.msg_down_res_ok, 1, 4);
        } else{
            Aplicacion.instance.showToastMessage(Aplicacion.instance.getString(R.string.err_dem_down, url),
                    1,4);
            task.state = DownloadState.ERROR;
        }
    }

    /**
     * Downloads into the directory from getTempFile() and passes that local file to
     * ProfileImporter, using the task name and the withGr flag.
     */
    public final void downloadAndImport(String url, boolean withGr) {
        task.state = DownloadState.DOWNLOADING;
        updateNotification();

        Aplicacion.instance.showMessage(R.string.downloading_resource,1, 4);

        downloader = new FileDownloader();
        downloader.setProgressListener(this);
        String temp = Aplicacion.instance.hashSha1(url) + ".tmp";

        File output= new File(Aplicacion.instance.getTempFile(), temp);
        downloader.downloadResumable(url, output.getAbsolutePath());
        if (task.state == DownloadState.CANCELLED) {
            SafFileUtils.deleteFile(Aplicacion.instance, output);
            return;
        }
        if (output.exists()) {
            ProfileImporter.importProfile(Uri.fromFile(output), task.name, withGr);
            task.state = DownloadState.DOWNLOADED;
            Aplicacion.instance.showMessage(R.string.msg_down_res_ok, 1, 4);
        } else{
            Aplicacion.instance.showToastMessage(Aplicacion.instance.getString(R.string.err_dem_down, url),
                    1,4);
            task.state = DownloadState.ERROR;
        }
    }

    /**
     * Copies a content or file URI into a folder, unzipping it afterwards when requested. A null
     * folder fails at once with ERROR and no toast.
     */
    public final void moveFile(String url, String folder, boolean unzip) {
        if (folder== null){
            task.state = DownloadState.ERROR;
            updateNotification();
        }else {
            task.state = DownloadState.MOVING;

            //get filename & size
            Uri returnUri = Uri.parse(url);
            String name = null;
            long size = 0;

            // For a content URI, the provider's display name and size are used; size lets
            // copyStream report a percentage. When the query returns null, only a "file" URL is
            // handled, through its path; any other URL leaves name null and ends in ERROR.
            try (Cursor returnCursor = getApplicationContext().getContentResolver().query(returnUri, null, null, null, null)) {
                if (returnCursor != null){
                    /*
                     * Get the column indexes of the data in the Cursor,
                     * move to the first row in the Cursor and get the data.
                     */
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    returnCursor.moveToFirst();
                    name = returnCursor.getString(nameIndex);
                    size = returnCursor.getLong(sizeIndex);
                } else if (url.startsWith("file")){
                    URL u = new URL(url);
                    File file = new File(u.toURI().getPath());
                    name = file.getName();
                    size = file.length();
                }
            } catch (Exception e) {
                task.state = DownloadState.ERROR;
            }

            // Rejects a display name that would resolve outside the destination folder.
            if(name!=null && isInsideFolder(new File(folder), new File(folder, name))) {
                task.name = name;
                updateNotification();
                File newFile = new File(folder, name);

                try {
                    // This worker is passed as the listener, so the copy reports progress and can
                    // read the cancel flag.
                    FileUtils.copyStream(getApplicationContext().getContentResolver().openInputStream(returnUri), newFile.getAbsolutePath(), this, size);
                } catch (Exception e) {
                    task.state = DownloadState.ERROR;
                }
                // A partial file is deleted on ERROR or CANCELLED. Only a cancel with a file
                // present returns silently; otherwise the missing file sends execution to the
                // ERROR branch and the failure toast.
                if (task.state == DownloadState.ERROR || task.state == DownloadState.CANCELLED) {
                    if (newFile.exists()) {
                        updateNotification();
                        newFile.delete();
                        if (task.state == DownloadState.CANCELLED) return;
                    }
                }
                if (newFile.exists()) {
                // UNZIP is shown even when no extraction follows; the state moves on to DOWNLOADED
                // below.
                task.state = DownloadState.UNZIP;
                    updateNotification();
                    // Unlike downloadToFolder, this extension check ignores case. The archive is
                    // deleted whether extraction succeeds or fails.
                    if (unzip && newFile.getName().toLowerCase().endsWith(".zip")) {
                        unzipper = new KmzArchiver();
                        if (unzipper.extract(newFile.getAbsolutePath(), newFile.getParent(), true)) {
                            task.state = DownloadState.DOWNLOADED;
                            SafFileUtils.deleteFile(Aplicacion.instance, newFile);
                        } else {
                            task.state = DownloadState.ERROR;
                            SafFileUtils.deleteFile(Aplicacion.instance, newFile);
                        }
                    }
                    // The success message depends on the destination prefix: mapsDir gets
                    // fin_mueve_mapa, and themesDir and every other folder get the same
                    // ok_auth_strava string.
                    if (task.state == DownloadState.ERROR) {
                        // The failed extraction is reported by the toast below.
                    } else if (newFile.getAbsolutePath().startsWith(Aplicacion.instance.config.mapsDir)) {
                        Aplicacion.instance.showMessage(R.string.fin_mueve_mapa, 1, 4);
                    } else if (newFile.getAbsolutePath().startsWith(Aplicacion.instance.config.themesDir)) {
                        Aplicacion.instance.showMessage(R.string.ok_auth_strava, 1, 4);
                    } else {
                        Aplicacion.instance.showMessage(R.string.ok_auth_strava, 1, 4);
                    }
                    if (task.state != DownloadState.ERROR) task.state = DownloadState.DOWNLOADED;
                } else {
                    task.state = DownloadState.ERROR;
                }
            } else {
                task.state = DownloadState.ERROR;
            }

            updateNotification();

            // Runs for every outcome except a cancel that deleted a partial file. It names the
            // file, or the URL when no name was found, with severity 3 for errors and 1 otherwise.
            Aplicacion.instance.showToastMessage(Aplicacion.instance.getString(
                        task.state  == DownloadState.ERROR ? R.string.msg_mov_ko: R.string.msg_mov_ok,
                        name != null ? name:url), 0, task.state  == DownloadState.ERROR ? 3: 1);
        }
    }

    /**
     * Here url is a local file path. A missing file or an empty wearNodeId returns early, leaving
     * task.state at DOWNLOADING.
     */
    public final void sendToWear(String url) {
        task.state = DownloadState.DOWNLOADING;
        updateNotification();
        File file = new File(url);
        if (!file.exists()) return;
        if (Aplicacion.instance.config.wearNodeId.isEmpty()) return;
        sendFileToWear(file, Aplicacion.instance.config.wearNodeId, Aplicacion.instance);
        if (task.state != DownloadState.ERROR) task.state = DownloadState.DOWNLOADED;
        updateNotification();
    }


    public final void sendFileToWear(File file, String nodeId, Context context) {
        ChannelClient channelCallback = Wearable.getChannelClient(context);
        ChannelClient.ChannelCallback callback = new ChannelClient.ChannelCallback() {
            @Override
            public void onChannelClosed(ChannelClient.Channel channel, int closeReason, int appSpecificErrorCode) {
                super.onChannelClosed(channel, closeReason, appSpecificErrorCode);
                channelCallback.unregisterChannelCallback(this);
            }

            @Override
            public void onOutputClosed(ChannelClient.Channel channel, int closeReason, int appSpecificErrorCode) {
                super.onOutputClosed(channel, closeReason, appSpecificErrorCode);
                channelCallback.unregisterChannelCallback(this);
            }
        };
        try {
            ChannelClient.Channel channel = Tasks.await(channelCallback.openChannel(nodeId, "/oruxmaps-ws-map/" + file.getName()));
            Tasks.await(channelCallback.registerChannelCallback(channel, callback));
            Tasks.await(channelCallback.sendFile(channel, Uri.fromFile(file)));
        } catch (Exception e){
            channelCallback.unregisterChannelCallback(callback);
            task.state = DownloadState.ERROR;
        }
    }

    /**
     * Renders task.state into the notification. CANCELLED, DOWNLOADED and ERROR make it final: no
     * progress bar, dismissible, no cancel action and a done icon. Other states show a message
     * with a stop hint, and UNZIP switches the bar to indeterminate. Does nothing before a task
     * exists.
     */
    public final void updateNotification(){
        if (task == null ) return;
        boolean firstTime = false;
        if (notificationBuilder == null) {
            createNotification();
            firstTime = true;
        }
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        if (task.state == DownloadState.CANCELLED || task.state == DownloadState.DOWNLOADED || task.state == DownloadState.ERROR) {
            notificationBuilder.setContentText(getApplicationContext().getString(R.string.done_op));
            notificationBuilder.setTicker(getApplicationContext().getString(R.string.done_op));
            style.bigText(getApplicationContext().getString(R.string.done_op));
            notificationBuilder.setProgress(0,0,false);
            notificationBuilder.setSubText("");
            notificationBuilder.setContentIntent(null);
            notificationBuilder.setOngoing(false);
            notificationBuilder.setSmallIcon(R.drawable.ic_cloud_done);
            notificationBuilder.clearActions();
        } else {
            String message = Aplicacion.instance.getString(R.string.working);
            if (task.state == DownloadState.DOWNLOADING){
                message = Aplicacion.instance.getString(R.string.downloading_data);
            } else  if (task.state == DownloadState.MOVING){
                message = Aplicacion.instance.getString(R.string.moving_data,task.name);
            } else if (task.state == DownloadState.UNZIP) {
                message = Aplicacion.instance.getString(R.string.unzipping);
                notificationBuilder.setProgress(0,0,true);
            }
            notificationBuilder.setContentText(message);
            notificationBuilder.setSubText(getApplicationContext().getString(R.string.stop_op));
            style.bigText(getApplicationContext().getString(R.string.stop_op));
        }
        // The expanded title is the task name followed by " ->" and the state's label.
        style.setBigContentTitle(task.name + " ->"+task.state.label);
        notificationBuilder.setStyle(style);
        // The first update goes through setForegroundAsync(...). On API 29 and up, the data-sync service type is
        // passed as well. Later updates reuse the same id through NotificationManager, so they
        // replace that notification.
        if (firstTime){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setForegroundAsync(new ForegroundInfo(notificationId,notificationBuilder.build(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC));
            } else {
                setForegroundAsync(new ForegroundInfo(notificationId, notificationBuilder.build()));
            }
        } else {
            NotificationManager mNotifyMgr = (NotificationManager) Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(notificationId, notificationBuilder.build());
        }
    }

    public long lastNotify;
    /**
     * Throttled to one update per 1500 ms; the first call passes because lastNotify starts at 0.
     * Dropped calls are not replayed. Values are shown against a maximum of 100, so callers must
     * report percentages.
     */
    @Override
    public void onProgress(int i) {
        if (notificationBuilder != null) {
            long now = System.currentTimeMillis();
            if (now - lastNotify < 1500) return;
            lastNotify = now;
            notificationBuilder.setProgress(100, i, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setForegroundAsync(new ForegroundInfo(notificationId, notificationBuilder.build(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC));
            } else {
                setForegroundAsync(new ForegroundInfo(notificationId, notificationBuilder.build()));
            }
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Registered in doWork for an action equal to this work's id and unregistered when doWork
     * ends, so other components can cancel a running job by broadcasting that id.
     */
    public final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelDownload();
        }
    };

    @Override
    public void onStopped() {
        super.onStopped();
        cancelDownload();
    }

    @Override
    public ListenableWorker.Result doWork() {
        Data inputData = getInputData();
        String url = inputData.getString("url");
        if (url == null) return ListenableWorker.Result.failure();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The receiver listens for an action equal to getId().toString(). From API 33 it must be
            // registered as not exported.
            getApplicationContext().registerReceiver(cancelReceiver, new IntentFilter(getId().toString()), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(cancelReceiver, new IntentFilter(getId().toString()));
        }
        // Indexes by ordinal, not by the code field; GRAPHHOPPER and MUEVE_UNZIP fall through to
        // default and do nothing.
        DownloadType type = DownloadType.values()[inputData.getInt("tipo", 0)];

        String name = inputData.getString("name");
        String folder = inputData.getString("folder");
        task = createTask(name, url, type);
        boolean keep;
        switch (task.type){
            case MAPA:
                // MAPA defaults to config.mapsDir when no folder was supplied.
                if (folder==null) folder = Aplicacion.instance.config.mapsDir;
                downloadIfAllowed(url, new File(folder));
                break;
            case TEMA:
                downloadToFolder(url, new File(Aplicacion.instance.config.themesDir), false, false);
                break;
            case MAPAS_ON:
                keep = inputData.getBoolean("keep", false);
                downloadOnlineMapSource(url, keep);
                break;
            case PROFILE:
                boolean append = inputData.getBoolean("append", false);
                downloadAndImport(url, append);
                break;
            case DEM:
                downloadToFolder(url, new File(Aplicacion.instance.config.demDir), true, true);
                // Refreshes Geodesy after every DEM attempt, whether or not files were added.
                Geodesy.getInstance().refresh();
                break;
            case AYUDA:
                downloadToFolder(url, new File(Aplicacion.instance.getFilesDir(), ".help"), true, false);
                break;
            case CAPA:
                openDownloaded(url, false, false);
                break;
            case MUEVE:
                // Unzipping is requested unless the destination equals themesDir. A null folder
                // fails inside moveFile.
                moveFile(url, folder, !Aplicacion.instance.config.themesDir.equals(folder));
                break;
            case WEAR_UP_MAP:
                sendToWear(url);
                break;
            case TRACK:
                openDownloaded(url, true, false);
                break;
            case TRACK_INTERNO:
                openDownloaded(url, true, true);
                break;
            case CURSOR:
                downloadToFolder(url, new File(Aplicacion.instance.config.cursorsDir), true, true);
                break;
            case GENERIC:
                // Without a folder, GENERIC does nothing: the task stays INIT and no notification
                // is ever posted.
                if (folder != null)
                    downloadToFolder(url, new File(folder), true, false);
                break;
            default:
                break;
        }
        getApplicationContext().unregisterReceiver(cancelReceiver);
        return ListenableWorker.Result.success();
    }

    /**
     * The state is set before the aborts, so when the blocking download or extract returns, the
     * job method sees CANCELLED and cleans up. Called before doWork has a task, it only sets the
     * flag.
     */
    public final void cancelDownload() {
        cancelled = true;
        if (task != null) task.state = DownloadState.CANCELLED;
        if (downloader != null) downloader.cancel();
        if (unzipper != null) unzipper.abort();
        updateNotification();
    }

    /**
     * Blocks only when wifiOnly is on and PermissionHelper reports no wifi. In that case it shows
     * a toast and marks the task ERROR.
     */
    public final boolean isNetworkAllowed() {
        if (Aplicacion.instance.config.wifiOnly && !PermissionHelper.isWifiConnected()) {
            Aplicacion.instance.showToastMessage(getApplicationContext().getString(R.string.err_no_wifi)
                    , 1, 3);
            task.state = DownloadState.ERROR;
            updateNotification();
            return false;
        }
        return true;
    }

    /**
     * Canonical paths resolve ".." and symlinks. The trailing separator stops a sibling with a
     * longer name from passing: with base "/maps", "/maps2/x" fails because it does not start with
     * "/maps/". An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            if (!base.endsWith(File.separator)) base = base + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The ERROR state and message are set here, so callers just return null on false.
     */
    public final boolean isWritable(String path){
        if (!SafFileUtils.checkDirectoryWritable(getApplicationContext(), new File(path))) {
            Aplicacion.instance.showMessage(R.string.err_no_writable, 1, 3);
            task.state = DownloadState.ERROR;
            updateNotification();
            return false;
        }
        return true;
    }

    /**
     * Builds an ongoing notification on channel "gen_chan" with a determinate 0 of 100 bar. Its
     * only action is WorkManager's cancel intent, which reaches onStopped.
     */
    public final void createNotification() {
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "gen_chan");
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSmallIcon(R.drawable.ic_down);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setProgress(100, 0, false);
        // cancels this worker through WorkManager
        PendingIntent cancelIntent = WorkManager.getInstance(getApplicationContext()).createCancelPendingIntent(getId());
        notificationBuilder.addAction(0, getApplicationContext().getString(R.string.cancel), cancelIntent);
    }

    /**
     * Mutable state written by the job methods on the worker thread and by cancelDownload.
     * moveFile replaces name with the provider's display name.
     */
    public static class DownloadTask {
        public DownloadState state = DownloadState.INIT;
        public final DownloadType type;
        public String name;
        public DownloadTask(String name, DownloadType type){
            this.name = name;
            this.type = type;
        }
    }

    /**
     * Labels are read from resources once, when the enum class initializes, so they keep the
     * language active at that moment.
     */
    public enum DownloadState {
        INIT(Aplicacion.instance.getString(R.string.pending)),
        DOWNLOADING(Aplicacion.instance.getString(R.string.downloading)),
        MOVING(Aplicacion.instance.getString(R.string.moving)),
        UNZIP(Aplicacion.instance.getString(R.string.unzip)),
        ERROR(Aplicacion.instance.getString(R.string.error)),
        DOWNLOADED(Aplicacion.instance.getString(R.string.done)),
        CANCELLED(Aplicacion.instance.getString(R.string.cancelled_5));

        public final String label;

        DownloadState(String label) {
            this.label = label;
        }
    }

    /**
     * code matches declaration order, but doWork selects by ordinal, so reordering or inserting
     * constants changes how stored "tipo" values map.
     */
    public enum DownloadType {
        MAPA(0),
        TEMA(1),
        DEM(2),
        CURSOR(3),
        AYUDA(4),
        GRAPHHOPPER(5),
        CAPA(6),
        MUEVE(7),
        TRACK(8),
        TRACK_INTERNO(9),
        MUEVE_UNZIP(10),
        WEAR_UP_MAP(11),
        MAPAS_ON(12),
        PROFILE(13),
        GENERIC(14);

        public final int code;


        DownloadType(int code) {
            this.code = code;
        }
    }
}
