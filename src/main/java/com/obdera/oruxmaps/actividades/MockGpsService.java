/*
 * A foreground service that feeds positions into a MockLocationProvider in one of two modes,
 * chosen by the intent extras on the first start. In replay mode it loads a track by database id
 * or file path and steps through segments and points on a Handler, with delays derived from point
 * timestamps and speedFactor. In live mode it forwards LOCATION events from the app's
 * progressNotifier. Each start command refreshes the notification, re-acquires a partial wake lock
 * and reschedules a keep-alive timer, either a job or a repeating alarm. onDestroy stops the
 * replay, removes the listener and releases the lock and the timer.
 */
package com.obdera.oruxmaps.actividades;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.List;

import unnamed.GeoUtils;
import unnamed.GeoidModel;
import unnamed.LocaleWrapper;
import unnamed.LocationEvent;
import unnamed.LocationListener2;
import unnamed.LocationService;
import unnamed.MockLocationProvider;
import unnamed.NotificationChannelFactory;
import unnamed.ChannelSupport;
import unnamed.NotificationCompat;
import unnamed.NotificationHelper;
import unnamed.PermissionChecker;
import unnamed.PolylineShape;
import unnamed.Track;
import unnamed.TrackDbHelper;
import unnamed.TrackImporter;
import unnamed.TrackPoint;
import unnamed.AppConfig;
import unnamed.WidgetStyle;

public class MockGpsService extends Service {

    public Aplicacion app;
    public PowerManager.WakeLock wakeLock;
    public MockLocationProvider locationProvider;
    /**
     * Returned by onBind so in-process clients can reach this instance to change speed or pause.
     */
    public final IBinder binder = new LocalBinder();
    public boolean paused;
    public boolean stopped;
    /**
     * Used to subtract the geoid height from track altitudes before they are reported.
     */
    public final GeoidModel geoidModel = new GeoidModel();
    /**
     * Guards the swap and release of wakeLock.
     */
    public final Object lock = new Object();
    public Track track;
    /**
     * trackIndex selects the current segment and pointIndex the next point inside it; loadTrack
     * resets both to 0.
     */
    public int trackIndex;
    public int pointIndex;
    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that builds
     * the service, and replay ticks run there.
     */
    public final Handler handler = new Handler();
    public final Runnable tickRunnable = () -> replayTrack();
    /**
     * Divisor for replay delays; decreaseSpeed keeps it at 1 or above, while increaseSpeed has no
     * upper limit.
     */
    public int speedFactor = 1;
    public boolean useCet;
    /**
     * When useCet is set, every replay delay becomes cetDelay / speedFactor instead of the
     * timestamp gap.
     */
    public long cetDelay = 1000;
    /**
     * On each alarm the timer is kept while LocationService is running; otherwise the receiver
     * cancels the alarm and unregisters itself.
     */
    public final BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (LocationService.getInstance().isRunning()) {
                return;
            }
            cancelTimer();
        }
    };
    public final LocationListener2 locationListener = this::onLocation;
    /**
     * Non-null only while the alarm-based timer and its receiver are registered, and cancelTimer
     * relies on that.
     */
    public PendingIntent alarmIntent;

    public void decreaseSpeed() {
        if (speedFactor > 1) {
            speedFactor--;
        }
    }

    public int getSpeed() {
        return speedFactor;
    }

    public void increaseSpeed() {
        speedFactor++;
    }

    public boolean isPaused() {
        return paused;
    }

    public void togglePause() {
        // replayTrack does not check paused itself, so pausing works by removing the pending tick,
        // and resuming posts one immediately.
        paused = !paused;
        if (paused) {
            handler.removeCallbacks(tickRunnable);
        } else {
            handler.post(tickRunnable);
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }

    /**
     * The new lock is acquired before the old one is released, so no gap without a held lock
     * occurs. When neither yEnabled nor xEnabled is set, the tag gets a suffix from timeStamp %
     * 1000; for example 1234567 ms gives "wakeLockCPU_2567". With xEnabled the lock times out
     * after 960000 ms, otherwise it is held until released. Because it is not reference counted,
     * one release frees it.
     */
    public final void acquireWakeLock() {
        final long timeStamp = System.currentTimeMillis();
        synchronized (lock) {
            final PowerManager.WakeLock oldwl = wakeLock;
            wakeLock = null;
            final PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                final AppConfig cfg = app.config;
                String tag = "LocationManagerService2";
                if (!cfg.yEnabled && !cfg.xEnabled) {
                    tag = "wakeLockCPU_2" + (int) (timeStamp % 1000);
                }
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
                wakeLock.setReferenceCounted(false);
            }
            if (wakeLock != null) {
                if (app.config.xEnabled) {
                    wakeLock.acquire(960000L);
                } else {
                    wakeLock.acquire();
                }
            }
            if (oldwl != null && oldwl.isHeld()) {
                oldwl.release();
            }
        }
    }

    /**
     * Scans the running services and returns true only for an entry of this class that is flagged
     * foreground.
     */
    public final boolean isServiceForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (MockGpsService.class.getName().equals(service.service.getClassName())) {
                    if (service.foreground) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs on the app executor. A trackId of 0 or more loads from the database; otherwise only the
     * first track of the file is used. If nothing loads, no tick is posted and the replay stays
     * stopped.
     */
    public final void loadTrack(long trackId, String filePath) {
        Track tmpTrack = null;
        if (trackId >= 0) {
            tmpTrack = TrackDbHelper.loadTrack(trackId, true, false, false);
        } else {
            final List<Track> trks = TrackImporter.loadFromFilePath(filePath, null);
            if (!trks.isEmpty()) {
                tmpTrack = trks.get(0);
            }
        }
        if (tmpTrack != null) {
            TrackImporter.prepare(tmpTrack);
            trackIndex = 0;
            pointIndex = 0;
            track = tmpTrack;
            handler.post(tickRunnable);
        }
    }

    public final void loadTrackAsync(long trackId, String filePath) {
        // Does nothing when neither source is given. Otherwise the pending tick of any earlier
        // track is removed before loading starts.
        if (trackId < 0 && filePath == null) return;
        handler.removeCallbacks(tickRunnable);
        app.mainExecutor.execute(() -> loadTrack(trackId, filePath));
    }

    /**
     * Forwards the live fix unchanged; unlike replay, the altitude gets no geoid correction here.
     */
    public final void onLocation(LocationEvent event) {
        locationProvider.setLocation(event.location.getLatitude(), event.location.getLongitude(), event.location.getAltitude(), event.location.getTime(), event.location.getSpeed(), event.location.getBearing(), event.location.getAccuracy());
    }

    /**
     * The field is not cleared; acquireWakeLock swaps in a new lock on the next start.
     */
    public final void releaseWakeLock() {
        synchronized (lock) {
            final PowerManager.WakeLock oldwl = wakeLock;
            if (oldwl != null && oldwl.isHeld()) {
                oldwl.release();
            }
        }
    }

    /**
     * Each tick reports one point and reschedules itself. When pointIndex passes the end of a
     * segment, the tick only advances to the next segment and runs again after 100 ms. Once
     * trackIndex reaches the segment count, nothing is rescheduled and the replay ends. Replay
     * also stops while config.compact is false or after onDestroy.
     */
    public final void replayTrack() {
        final Track tmpTrack = track;
        // check feature active, stopped and track exists
        if (!app.config.compact || stopped || tmpTrack == null) {
            return;
        }
        // check next segment exists
        final List trksegs = tmpTrack.getSegments();
        if (trackIndex < trksegs.size()) {
            // get segment
            PolylineShape segment = (PolylineShape) trksegs.get(trackIndex);
            long nextRun = 0L;
            try {
                final List trkpts = segment.getPoints();
                final int totalPoints = trkpts.size();
                // check next point in segment
                if (pointIndex < totalPoints) {
                    // get point
                    TrackPoint trackPoint = (TrackPoint) trkpts.get(pointIndex++);
                    float speed = 0;
                    float bearing = 0;
                    if (pointIndex < totalPoints) {
                        // we have next point, calculate speed and bearing
                        final TrackPoint nextPoint = (TrackPoint) trkpts.get(pointIndex);
                        double dist = GeoUtils.distance(trackPoint.latitude, trackPoint.longitude, nextPoint.latitude, nextPoint.longitude);
                        final long timediff = nextPoint.time - trackPoint.time;
                        // speed is dist*1000/timediff; for example dist 50 and timediff 10000 give
                        // 5. A zero or negative gap gives a fixed 5. The last point of a segment
                        // is reported with speed and bearing of 0.
                        if (timediff > 0) speed = (float) (dist * 1000 / timediff);
                        else speed = 5;
                        bearing = (float) GeoUtils.bearing(trackPoint.latitude, trackPoint.longitude, nextPoint.latitude, nextPoint.longitude);
                        // The timestamp gap is shortened by speedFactor, for example 10000 / 4 =
                        // 2500 ms, and never drops below 100 ms.
                        nextRun = timediff / speedFactor;
                        if (nextRun < 100) {
                            nextRun = 100;
                        }
                    }
                    // report next point
                    final double height = geoidModel.getHeight(trackPoint.latitude, trackPoint.longitude);
                    // The reported altitude is the track altitude minus the geoid height, with a
                    // fixed accuracy of 2.
                    locationProvider.setLocation(trackPoint.latitude, trackPoint.longitude, trackPoint.altitude - height, trackPoint.time, speed, bearing, 2);
                } else {
                    pointIndex = 0;
                    trackIndex++;
                }
            } finally {
                // Because unlockRead runs in finally, it executes even if reading points throws.
                segment.unlockRead();
            }

            if (useCet) {
                // For example cetDelay 1000 with speedFactor 3 gives 333 ms, while cetDelay 200
                // with speedFactor 4 gives 50, which the check below raises to 100.
                nextRun = cetDelay / speedFactor;
            }
            if (nextRun < 100) {
                nextRun = 100;
            }
            handler.postDelayed(tickRunnable, nextRun);
        }
    }

    public final void cancelTimer() {
        // cancel the timer if it is not off
        if (app.config.xEnabled) {
            TestJobService.cancelJob();
        } else if (alarmIntent != null) {
            final AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(alarmIntent);
            }
            // Clearing alarmIntent afterwards prevents unregistering the receiver a second time,
            // which would throw.
            unregisterReceiver(timerReceiver);
            alarmIntent = null;
        }
    }

    /**
     * The job path replaces any earlier job. The alarm path cancels first, so the receiver is
     * registered at most once. The alarm first fires 240000 ms (4 minutes) from now and repeats at
     * that interval, waking the device.
     */
    public final void scheduleTimer() {
        if (app.config.xEnabled) {
            TestJobService.cancelJob();
            TestJobService.scheduleJob(this);
        } else {
            cancelTimer();
            // set a repeating timer to ensure service up and running
            final IntentFilter intentFilter = new IntentFilter("com.obdera.oruxmaps.TIMER2");
            if (Build.VERSION.SDK_INT >= 33) {
                // From API 33 the receiver is registered as not exported.
                registerReceiver(timerReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(timerReceiver, intentFilter);
            }
            final Intent alarmReceiverIntent = new Intent("com.obdera.oruxmaps.TIMER2");
            // FLAG_CANCEL_CURRENT replaces any pending intent already held under request code
            // 1001.
            alarmIntent = PendingIntent.getBroadcast(this, 1001, alarmReceiverIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            final AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

            if (alarmManager != null) {
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000 * 60 * 4, 1000 * 60 * 4, alarmIntent);
            }
        }
    }

    /**
     * Builds the ongoing notification with stop and pause actions sent to TaskIntentReceiver and a
     * tap that opens ActivityMap2. Both actions use request code 0 but different intent actions,
     * so they stay separate PendingIntents. From API 26 the "channel_07" channel is created
     * without sound after the notification is built.
     */
    public final Notification buildNotification() {
        final Context ctx = this;
        final NotificationCompat.NotificationBuilder builder = new NotificationCompat.NotificationBuilder(ctx, "channel_07");
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.botones_gpsmock_on);
        builder.setContentTitle(getText(R.string.msg_mock));
        builder.setTicker(getText(R.string.msg_mock2));

        Intent stopMockIntent = new Intent(TaskIntentReceiver.stopMockAction);
        stopMockIntent.setClass(this, TaskIntentReceiver.class);
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent stopMockPendingIntent = PendingIntent.getBroadcast(this, 0, stopMockIntent, flags);
        builder.addAction(0, getString(R.string.menu_stop), stopMockPendingIntent);

        stopMockIntent = new Intent(TaskIntentReceiver.pauseMockAction);
        stopMockIntent.setClass(this, TaskIntentReceiver.class);
        stopMockPendingIntent = PendingIntent.getBroadcast(this, 0, stopMockIntent, flags);
        builder.addAction(0, getString(R.string.qa_trk_pause), stopMockPendingIntent);

        builder.setContentText(getText(R.string.msg_mock2));
        builder.setOngoing(true);
        builder.setShowWhen(true);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(2);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setWhen(System.currentTimeMillis());
        if (app.config.unlimited) {
            builder.setLights(0xFFE5B6BE, 300, 5000);
        }

        Intent notifyIntent2 = new Intent(this, ActivityMap2.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent2, flags);
        builder.setContentIntent(pendingIntent);
        final Notification notifi = builder.build();

        if (Build.VERSION.SDK_INT >= 26) {
            ChannelSupport.prepare();
            final String CHANNEL_ID_06 = "channel_07";
            final CharSequence name = getString(R.string.mock_background_service);
            final String description = getString(R.string.mock_background_service_sum);
            final int importance = NotificationManager.IMPORTANCE_DEFAULT;
            final NotificationChannel mChannel = NotificationChannelFactory.create(CHANNEL_ID_06, name, importance);
            mChannel.setDescription(description);
            mChannel.setSound(null, null);
            final NotificationManager notificationManager = (NotificationManager) Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        return notifi;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        stopped = false;
        app = Aplicacion.instance;
        locationProvider = new MockLocationProvider();

        // The service goes foreground at creation under id 443, typed as location from API 29; any
        // exception from startForeground is ignored.
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                //noinspection WrongConstant
                startForeground(443, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(443, buildNotification());
            }
        } catch (Exception ex) {
        }
        super.onCreate();
        Log.d("mock-->", "created");
    }

    @Override
    public void onDestroy() {
        Log.d("mock-->", "destroyed");
        // stopped is raised first, then ticks and the listener are removed, the notification is
        // dropped, the provider is shut down, and the wake lock and timer are released.
        stopped = true;
        Aplicacion.instance.progressNotifier.removeListener(LocationEvent.LOCATION, locationListener);
        handler.removeCallbacks(tickRunnable);
        super.onDestroy();
        stopForeground(true);
        locationProvider.shutdown();
        releaseWakeLock();
        cancelTimer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, as in a sticky restart, sets nothing up and asks not to be restarted
        // again.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // run as service, must show notification
        if (!isServiceForeground(this)) {
            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    //noinspection WrongConstant
                    startForeground(443, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } else {
                    startForeground(443, buildNotification());
                }
            } catch (Exception ex) {
            }
        } else {
            // refresh the notification
            final NotificationHelper notificationManager = NotificationHelper.from(this);
            // The refreshed notification is posted only when the notification permission is
            // granted.
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                notificationManager.notify(443, buildNotification());
            }
        }
        // load list of points
        if (track == null) {
            // The mode is chosen only while no track is loaded. Without a trackid (default -1) or
            // trackpath, the service forwards live locations instead.
            long trackId = intent.getLongExtra("trackid", -1);
            String filePath = intent.getStringExtra("trackpath");
            if (trackId != -1 || filePath != null) {
                // load race track
                speedFactor = intent.getIntExtra("speed", 1);
                useCet = intent.getBooleanExtra("iscet", false);
                cetDelay = intent.getLongExtra("cet", 1000);
                loadTrackAsync(trackId, filePath);
            } else {
                // run as service
                Aplicacion.instance.progressNotifier.addListener(LocationEvent.LOCATION, locationListener);
            }
        }
        Log.d("mock-->", "start command");

        // Every start re-acquires the wake lock and reschedules the timer before asking to be
        // restarted if killed.
        acquireWakeLock();
        scheduleTimer();
        return START_STICKY;
    }

    /**
     * Gives bound in-process clients direct access to the running service.
     */
    public class LocalBinder extends Binder {

        public MockGpsService getService() {
            return MockGpsService.this;
        }
    }
}
