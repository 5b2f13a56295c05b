/*
 * Runs multi-person tracking: a repeating timer sends this device's last location, and optionally
 * battery, heart rate and an encoded trace, through a MessageSender. Replies reach handleResponse
 * on the main looper and update a map from each followed TrackSummary to its track and marker. The
 * handler and sender must exist before the timer sends, and reloadTracks supplies the interval,
 * account and alarm settings. Location updates drive distance alarms and periodic saving, and
 * state changes are persisted by saveState so restoreState can rebuild the session;
 * MultiTrackOverlay draws from the same shared fields.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.location.Location;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import unnamed.ServiceState.LoggerType;
import unnamed.ServiceState.ServiceStateValue;

public class MultiTrackLayer extends AbstractTrackController implements TrackingService {
    public final Path circlePath;
    public final LocationListener2 locationListener;
    public final Overlay2 overlay;
    public final Location lastLocation;
    public final ResponseParser responseParser;
    /**
     * Keyed by TrackSummary with TrackEntry values; replaced as a whole by reloadTracks and
     * onStop, and handed as it stands to each PathBuildTask.
     */
    public HashMap tracks;
    /**
     * Trace paths in projected map coordinates, one per track, published by PathBuildTask on the
     * main thread.
     */
    public ArrayList paths;
    public MessageSender sender;
    public Handler handler;
    public long lastCheckTime;
    public String trackerId;
    public String trackerKey;
    public String appVersion;
    /**
     * Timer delay and period in milliseconds, taken from app.config.creationTime; Timer.schedule
     * throws IllegalArgumentException for a period of zero or less.
     */
    public long interval;
    public long lastSaveTime;
    /**
     * Passed to encodePoints when sending; reset from the current recording's size after each
     * accepted reply and saved with the state.
     */
    public int pointCount;
    public boolean bpmEnabled;
    public boolean batteryEnabled;
    /**
     * distAlarm works with leaveAlarm and fires when a person is closer than it; distAlarm2 works
     * with enterAlarm and fires when one is farther than it.
     */
    public double distAlarm;
    public String alarmMessage;
    public double distAlarm2;
    public String alarmMessage2;
    /**
     * Cached by updateAlarmState; checkAlarms skips its distance pass while this is false.
     */
    public boolean alarmActive;
    public boolean leaveAlarm;
    public boolean enterAlarm;
    public boolean saveTracks;
    public boolean showTracks;
    public Timer timer;
    /**
     * The background's width sets the clip circle, the avatar size and the label offset in the
     * overlay.
     */
    public final Bitmap personBackground = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.bg_person);
    public final Bitmap personIcon = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.wpts_persona);
    public final Bitmap alertIcon = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.exclamation);
    /**
     * A quarter of the alert icon's width; the overlay shifts the icon up and left of the marker
     * anchor by this much.
     */
    public final float alertOffset;

    /**
     * A cancelled Timer cannot take new tasks, so startTimer builds a fresh one after this; purge
     * drops the cancelled task.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * The holder class creates the instance on first use, so the constructor, which decodes
     * bitmaps and queries LocationService, runs only then.
     */
    public static MultiTrackLayer getInstance() {
        return InstanceHolder.get();
    }

    /**
     * These static accessors give MultiTrackOverlay and PathBuildTask access to the layer's
     * fields.
     */
    public static HashMap getTracks(MultiTrackLayer layer) {
        return layer.tracks;
    }

    public static float getAlertOffset(MultiTrackLayer layer) {
        return layer.alertOffset;
    }

    public static Bitmap getAlertIcon(MultiTrackLayer layer) {
        return layer.alertIcon;
    }

    public static Bitmap getPersonBackground(MultiTrackLayer layer) {
        return layer.personBackground;
    }

    public static ArrayList getTracePaths(MultiTrackLayer layer) {
        return layer.paths;
    }

    public static boolean isShowTracks(MultiTrackLayer layer) {
        return layer.showTracks;
    }

    public static void setTracePaths(MultiTrackLayer layer, ArrayList paths) {
        layer.paths = paths;
    }

    /**
     * Copies the fix into the existing lastLocation object, then runs the alarm and save checks.
     */
    private void onLocationChanged(LocationEvent event) {
        lastLocation.set(event.location);
        checkAlarms();
    }

    /**
     * Encodes one entry for saveState; a summary named Ann whose track id is 12 gives Ann|12,
     * which restoreState splits on the bar.
     */
    public static String entryToString(Map.Entry entry) {
        return ((TrackSummary) entry.getKey()).name + "|" + ((TrackEntry) entry.getValue()).track.trackId;
    }

    /**
     * Built once; messages posted to this handler run handleResponse on the main thread, and the
     * sender delivers replies through it.
     */
    private void ensureHandler() {
        if (handler == null) {
            handler = new Handler(Aplicacion.instance.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    MultiTrackLayer.this.handleResponse(msg);
                }
            };
            sender = new MessageSender(handler);
        }
    }

    public abstract static class InstanceHolder {
        public static final MultiTrackLayer INSTANCE = new MultiTrackLayer();

        public static MultiTrackLayer get() {
            return INSTANCE;
        }
    }

    /**
     * Sends a status message right away, then sends positions every interval milliseconds, the
     * first one interval after scheduling.
     */
    private void startTimer() {
        // Cancel any running timer first so two timers never send side by side.
        stopTimer();
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                MultiTrackLayer.this.sendPosition();
            }
        };
        if (sender != null) {
            sender.sendStatus(trackerId, trackerKey, false, 0, appVersion);
        }
        timer.schedule(task, interval, interval);
    }

    /**
     * Runs on the Timer's thread. Without a sender, or once state is back to CREATED, the timer
     * stops itself; with no fix yet (time 0) only a status message goes out.
     */
    private void sendPosition() {
        if (sender == null || state == ServiceStateValue.CREATED) {
            stopTimer();
            return;
        }
        if (lastLocation.getTime() > 0L) {
            // Battery and signal stay -1 and the other extras stay 0 or null unless their options
            // are on.
            int battery = -1;
            TrackLogger logger;
            int signal = -1;
            double elev = 0;
            double cuesta = 0;
            int hr = 0;
            String trace_enc = null;
            if (batteryEnabled) {
                battery = (int) BatteryMonitor.level();
            }
            // With the enlarged flag set, TrackLogger's current recording supplies signal, length,
            // ascent, heart rate when enabled, and a trace encoded with pointCount.
            if (Aplicacion.instance.config.enlarged) {
                logger = TrackLogger.getInstance();
                signal = logger.getSignalLevel();
                elev = logger.getCurrentTrack().length;
                cuesta = logger.getCurrentTrack().ascent;
                if (bpmEnabled)
                    hr = HeartRateMonitor.getInstance().getRecentHeartRate();
                trace_enc = logger.getCurrentTrack().encodePoints(pointCount);
            }
            sender.send(trackerId, trackerKey, lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAltitude(),
                    lastLocation.getTime(), lastLocation.getSpeed(), Aplicacion.instance.config.versionName, trace_enc, false,
                    elev, cuesta, battery, signal, hr, appVersion);
        } else {
            sender.sendStatus(trackerId, trackerKey, false, 0, appVersion);
        }
    }

    public MultiTrackLayer() {
        circlePath = new Path();
        locationListener = this::onLocationChanged;
        overlay = new MultiTrackOverlay(this);
        // Starts empty and is seeded below from the last known location when one exists.
        lastLocation = new Location("");
        tracks = new HashMap();
        paths = new ArrayList();
        // The clip circle is centred on the background with 90% of its half-width; a 100 px wide
        // background gives a circle at (50, 50) of radius 45.
        float radius = personBackground.getWidth() / 2f;
        circlePath.addCircle(radius, radius, radius * 0.9f, Path.Direction.CW);
        responseParser = new ResponseParser();
        Location current = LocationService.getInstance().getLastKnownLocation(true);
        if (current != null) lastLocation.set(current);
        alertOffset = alertIcon.getWidth() / 4f;
    }

    @Override
    public MapContext getOverlay() {
        return overlay;
    }

    @Override
    public void onStart(Object... args) {
        // Order matters: the handler and sender must exist before startTimer sends its status, and
        // reloadTracks must set interval and the account before the timer is scheduled.
        super.onStart(args);
        ensureHandler();
        overlay.setDrawing(true);
        eventBus.register(LocationEvent.UPDATE, locationListener);
        // the interval, the account and the alarm settings, as restoreState reads them
        reloadTracks();
        startTimer();
        // Set after startTimer; the first position send is one interval away, so it already sees
        // 0.
        pointCount = 0;
        app.config.borderless = true;
        notifyUpdate();
    }

    @Override
    public void onStop() {
        // Tracks are saved before the map is replaced, since the entries are dropped afterwards;
        // notifyUpdate then stores or clears the saved state depending on state.
        super.onStop();
        overlay.setDrawing(false);
        eventBus.unregister(LocationEvent.UPDATE, locationListener);
        stopTimer();
        app.config.borderless = false;
        if (saveTracks) {
            saveAllTracks();
        }
        tracks = new HashMap();
        notifyUpdate();
    }

    /**
     * Called on each location update and after each reply. Each alarm sounds at most once per
     * check, for the first entry found past its threshold: with distAlarm 500 and people at 800
     * and 300, only the second triggers it. Saving is throttled separately from the alarm pass.
     */
    public final void checkAlarms() {
        long now = System.currentTimeMillis();
        HashMap entries = tracks;
        // distance alarms are checked at most every 15 seconds
        if (state != ServiceStateValue.CREATED && alarmActive && !entries.isEmpty() && now - lastCheckTime > 15000L) {
            lastCheckTime = now;
            double lat = lastLocation.getLatitude();
            double lon = lastLocation.getLongitude();
            boolean nearEnter = leaveAlarm && distAlarm > 0.0;
            boolean farEnter = enterAlarm && distAlarm2 > 0.0;
            for (TrackEntry entry : (Collection<TrackEntry>) entries.values()) {
                double lat_s = entry.marker.latitude;
                double lon_s = entry.marker.longitude;
                // New entries start at 0,0 until a reply gives them a position, so those are
                // skipped.
                if (lat_s == 0.0 && lon_s == 0.0) {
                    continue;
                }
                double distance = GeoUtils.distance(lat, lon, lat_s, lon_s);
                if (nearEnter && distance < distAlarm) {
                    if (app.config.mutable) {
                        eventBus.post(new UpdateEvent());
                    }
                    AlertUtils.playAlarm(alarmMessage);
                    // Cleared so the same alarm is not replayed for later entries in this pass.
                    nearEnter = false;
                }
                if (farEnter && distance > distAlarm2) {
                    if (app.config.mutable) {
                        eventBus.post(new UpdateEvent());
                    }
                    AlertUtils.playAlarm(alarmMessage2);
                    farEnter = false;
                }
                // Stop early once neither alarm can still fire.
                if (!nearEnter && !farEnter) {
                    break;
                }
            }
        }
        // tracks are saved every 4 minutes
        if (saveTracks && now - lastSaveTime > 240000L) {
            saveAllTracks();
            lastSaveTime = now;
        }
    }

    /**
     * The matching text from mt_errors is appended when code is inside the array; a code past the
     * end, such as 7 with five entries, leaves only the base message.
     */
    public final void showSyncError(int code) {
        String[] codes = Aplicacion.instance.getResources().getStringArray(R.array.mt_errors);
        String extra = code >= codes.length ? "" : ": " + codes[code];
        String msg = Aplicacion.instance.getString(R.string.err_sync_sic) + extra;
        // The notification needs POST_NOTIFICATIONS granted (0 is PERMISSION_GRANTED); the logger
        // switch and event below are posted either way.
        if (androidx.core.content.ContextCompat.checkSelfPermission(Aplicacion.instance, "android.permission.POST_NOTIFICATIONS") == 0) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(Aplicacion.instance, "gen_chan")
                    .setSmallIcon(R.drawable.botones_orux)
                    .setContentTitle(Aplicacion.instance.getString(R.string.qa_trk_multitrack))
                    .setContentText(msg)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setAutoCancel(true)
                    .setPriority(0);
            NotificationManagerCompat.from(Aplicacion.instance).notify(7772, builder.build());
        }
        app.serviceRegistry.setLogger(LoggerType.MULTITRACKING);
        app.progressNotifier.post(new GeofenceEvent(GeofenceEvent.Type.SERVICIO));
    }

    @Override
    public void onPause() {
        overlay.setDrawing(false);
        state = ServiceStateValue.PAUSED;
        notifyUpdate();
        // With the enlarged or floating flag set the timer keeps sending while paused; otherwise
        // it stops here.
        if (!app.config.enlarged && !app.config.floating) {
            stopTimer();
        }
    }

    @Override
    public void onResume() {
        overlay.setDrawing(true);
        // Restarts the timer, and with it an immediate status message, whether or not onPause
        // stopped it.
        startTimer();
        state = ServiceStateValue.STARTED;
        notifyUpdate();
    }

    /**
     * Merges one reply into tracks. An unknown summary gets an entry only if active; known entries
     * are updated even when inactive. Each marker gets a description, position and time, its icon
     * once, and a new track point when traces are shown or saved. When the list is exhausted it
     * runs the alarm check, signals a redraw and rebuilds trace paths.
     */
    public final void updateTracks(ArrayList summaries) {
        HashMap mapCopy = tracks;
        Iterator iterator = summaries.iterator();
        do {
            if (!iterator.hasNext()) {
                checkAlarms();
                Aplicacion.instance.progressNotifier.post(new AppEvent(0));
                overlay.rebuildPaths(null, -1);
                return;
            }
            TrackSummary summary = (TrackSummary) iterator.next();
            TrackEntry engEntry = (TrackEntry) mapCopy.get(summary);
            if (engEntry == null) {
                if (!summary.active) {
                    continue;
                }
                Date now = new Date();
                engEntry = new TrackEntry();
                engEntry.track = new Track();
                // The track's base name is the summary's base name, a dash and the current date as
                // text.
                engEntry.track.setBaseName(summary.baseName + "-" + now);
                engEntry.marker = new MapOverlayItem(null, 0, 0, 0, 0, 0f,
                        now, summary.typeId, summary.baseName, summary.name);
                mapCopy.put(summary, engEntry);
            }
            // Lines are joined with <br /> markup; distance and ascent appear only above zero,
            // network and battery only when not negative.
            StringBuilder desc = new StringBuilder();
            desc.append("(").append(summary.name).append(")<br />");
            // Speed is converted through nestedStyle, distance through stepScale and ascent
            // through endScale, each with its config unit label.
            desc.append(Aplicacion.instance.getString(R.string.speed))
                    .append(String.format(Locale.getDefault(), " %.1f %s",
                            app.config.nestedStyle.convert(summary.speed), app.config.uri));
            if (summary.distance > 0) {
                desc.append("<br />").append(Aplicacion.instance.getString(R.string.distance_traveled))
                        .append(String.format(Locale.getDefault(), " %,.2f %s",
                                summary.distance * app.config.stepScale, app.config.contentDescription));
            }
            if (summary.ascent > 0) {
                desc.append("<br />").append(Aplicacion.instance.getString(R.string.altitude_up))
                        .append(String.format(Locale.getDefault(), " %,.2f %s",
                                summary.ascent * app.config.endScale, app.config.zLabel));
            }
            if (summary.networkState >= 0) {
                desc.append("<br />").append(Aplicacion.instance.getString(R.string.network_state))
                        .append(" ").append(summary.networkState);
            }
            if (summary.batteryLevel >= 0) {
                desc.append("<br />").append(Aplicacion.instance.getString(R.string.battery_level))
                        .append(" ").append(summary.batteryLevel).append("%");
            }
            if (summary.message != null && !summary.message.isEmpty()) {
                desc.append("<br />").append(Aplicacion.instance.getString(R.string.message))
                        .append(" ").append(summary.message);
            }
            engEntry.marker.setDescription(desc.toString());
            engEntry.marker.latitude = summary.latitude;
            engEntry.marker.longitude = summary.longitude;
            engEntry.marker.altitude = (float) summary.altitude;
            engEntry.marker.date = new Date(summary.time);
            // A non-empty message selects the marker, which makes the overlay draw the alert icon
            // on it.
            engEntry.marker.selected = summary.message != null && !summary.message.isEmpty();
            // Icons are set once per marker: a missing thumbnail or a failed load falls back to
            // the plain person icon, while a found one is made into the round avatar and anchored
            // at its vertical middle.
            if (engEntry.marker.bitmap == null) {
                try {
                    ThumbnailLoader.Result result = ThumbnailLoader.load(summary.name, Aplicacion.instance.getContentResolver());
                    if (result != null)
                        summary.icon = result.bitmap;
                } catch (Exception ignored) {
                }
                if (summary.icon == null) {
                    summary.icon = personIcon;
                } else {
                    summary.icon = composeAvatar(personBackground, summary.icon);
                    engEntry.marker.verticalAnchor = 0.5f;
                }
                if (summary.icon != null)
                    engEntry.marker.setBitmap(summary.icon, false);
                else
                    engEntry.marker.refresh(true);
            }
            // With both options off no points accumulate, so saveAllTracks finds nothing to write.
            if (showTracks || saveTracks) {
                engEntry.track.getCurrentSegment()
                        .addPoint(new TrackPoint(engEntry.marker.longitude, engEntry.marker.latitude,
                                engEntry.marker.altitude, summary.time), true);
            }
        } while (true);
    }

    public boolean isLeaveAlarm() {
        return leaveAlarm;
    }

    public boolean isEnterAlarm() {
        return enterAlarm;
    }

    /**
     * Rebuilds tracks from the catalog's active summaries, reusing the entry the old map holds for
     * an equal key so its points and marker survive; inactive summaries are dropped and paths is
     * emptied until the next rebuild. It then reloads the interval, account identity, version and
     * multitrack preferences, and recomputes alarmActive.
     */
    @Override
    public void reloadTracks() {
        ArrayList tracksList = TrackCatalog.listTracks(false, null);
        HashMap newTracks = new HashMap();
        HashMap oldTracks = tracks;
        ArrayList newPaths = new ArrayList();
        Date now = new Date();
        Iterator iterator = tracksList.iterator();
        while (true) {
            // Each active summary leaves the inner loop by break and the outer loop starts the
            // next; the settings are read once the iterator is exhausted.
            do {
                if (!iterator.hasNext()) {
                    paths = newPaths;
                    tracks = newTracks;
                    interval = app.config.creationTime;
                    Credentials account = Aplicacion.instance.getAccount();
                    trackerId = String.valueOf(account.accountId);
                    trackerKey = account.accountKey;
                    appVersion = String.valueOf(Aplicacion.instance.config.versionCode);
                    SharedPreferences prefs = Prefs.open(Aplicacion.instance.config.placeholder);
                    distAlarm = PrefsHelper.read(prefs, "multitrack_distAlarm", 0.0, app.config.stepScale, 0.0, 0.0);
                    alarmMessage = prefs.getString("multitrack_alarma", null);
                    distAlarm2 = PrefsHelper.read(prefs, "multitrack_distAlarm2", 0.0, app.config.stepScale, 0.0, 0.0);
                    alarmMessage2 = prefs.getString("multitrack_alarma2", null);
                    batteryEnabled = prefs.getBoolean("mtt_bat", false);
                    bpmEnabled = prefs.getBoolean("mtt_bpm", false);
                    saveTracks = prefs.getBoolean("multitrack_save", false);
                    showTracks = prefs.getBoolean("multitrack_show", false);
                    updateAlarmState();
                    return;
                }
                TrackSummary summary = (TrackSummary) iterator.next();
                if (summary.active) {
                    TrackEntry entry = (TrackEntry) oldTracks.get(summary);
                    if (entry == null) {
                        entry = new TrackEntry();
                        entry.track = new Track();
                        entry.track.setBaseName(summary.baseName + "-" + now);
                        Object typeTable = MapOverlayItem.typeTable;
                        entry.marker = new MapOverlayItem(null, 0, 0, 0, 0, 0,
                                now, summary.typeId, summary.baseName, summary.name);
                    }
                    newTracks.put(summary, entry);
                    break;
                }
            } while (true);
        }
    }

    /**
     * Runs on mainExecutor through notifyUpdate and is synchronized so overlapping saves do not
     * interleave. Outside CREATED it stores the tracks as comma-joined pairs such as
     * Ann|12,Bob|15, with both alarm flags and pointCount; in CREATED it removes the stored state
     * so restoreState does nothing.
     */
    public final void saveState() {
        synchronized (this) {
            if (state != ServiceStateValue.CREATED) {
                Bundle state = new Bundle();
                // Always true here, since the enclosing check excludes CREATED.
                state.putBoolean("activo", this.state != ServiceStateValue.CREATED);
                state.putString("tracks", (String) tracks.entrySet().stream().map(entry -> entryToString((Map.Entry) entry)).collect(Collectors.joining(",")));
                // aa_l holds enterAlarm and aa_c holds leaveAlarm; restoreState reads them back in
                // the same pairing.
                state.putBoolean("aa_l", enterAlarm);
                state.putBoolean("aa_c", leaveAlarm);
                state.putInt("lps_mt", pointCount);
                stateStore.save(state, "ESTADO_TrackingService");
            } else {
                stateStore.clear("ESTADO_TrackingService");
            }
        }
    }

    /**
     * Re-registers the controller and location listener after a restore and leaves the service
     * PAUSED, not STARTED. Only with the enlarged flag does the timer start here.
     */
    public final void resumeTracking(boolean aaLeave, boolean aaEnter, int points) {
        ensureHandler();
        controllerRegistry.register(this);
        eventBus.register(LocationEvent.UPDATE, locationListener);
        if (app.config.enlarged) {
            startTimer();
        }
        app.config.borderless = true;
        leaveAlarm = aaLeave;
        enterAlarm = aaEnter;
        updateAlarmState();
        pointCount = points;
        state = ServiceStateValue.PAUSED;
        notifyUpdate();
        Aplicacion.instance.progressNotifier.post(new StateEvent(this));
    }

    /**
     * Replies that arrive after the service returned to CREATED are ignored, as are replies that
     * fail to parse. Code 34 goes to showSyncError; any other reply resets pointCount to the
     * current recording's size (0 without the enlarged flag) and, when its data is a list, is
     * merged by updateTracks.
     */
    public final void handleResponse(Message msg) {
        if (state == ServiceStateValue.CREATED) {
            return;
        }
        String response = msg.getData().getString("RESPONSE");
        ResponseParser.Result parsed = null;
        boolean error = false;
        try {
            parsed = responseParser.parse(response);
        } catch (Exception e) {
            error = true;
        }
        if (!error && parsed != null) {
            if (parsed.code == 34) {
                showSyncError(parsed.code);
            } else {
                pointCount = Aplicacion.instance.config.enlarged ? TrackLogger.getInstance().getCurrentTrack().size() : 0;
                Object payload = parsed.data;
                if (payload instanceof ArrayList) {
                    updateTracks((ArrayList) payload);
                }
            }
        }
    }

    /**
     * Scales the avatar to the background width minus 4 times velocity, draws the background,
     * clips to circlePath and centres the avatar: width 100 and velocity 2 give a 92 px avatar
     * drawn at offset 4. circlePath is sized from personBackground, so that is the background this
     * expects.
     */
    public final Bitmap composeAvatar(Bitmap background, Bitmap avatar) {
        int size = background.getWidth();
        Bitmap scaled = Bitmap.createScaledBitmap(avatar, (int) (size - 4 * Aplicacion.instance.config.velocity), (int) (size - 4 * Aplicacion.instance.config.velocity), false);
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(background, 0, 0, null);
        canvas.clipPath(circlePath);
        float offset = (background.getWidth() - scaled.getWidth()) / 2f;
        canvas.drawBitmap(scaled, offset, offset, null);
        return result;
    }

    /**
     * Each track whose current segment has points is saved asynchronously; the others are skipped.
     */
    public final void saveAllTracks() {
        Iterator tracksIt = tracks.values().iterator();
        while (tracksIt.hasNext()) {
            TrackEntry entry = (TrackEntry) tracksIt.next();
            if (entry.track.getCurrentSegment().size() > 0) {
                TrackDbHelper.saveTrackAsync(entry.track, null, false, false);
            }
        }
    }

    @Override
    public void notifyUpdate() {
        app.mainExecutor.submit(this::saveState);
    }

    /**
     * Each alarm setter refreshes alarmActive so checkAlarms sees the change.
     */
    public void setLeaveAlarm(boolean leaveAlarm) {
        this.leaveAlarm = leaveAlarm;
        updateAlarmState();
    }

    public void setEnterAlarm(boolean enterAlarm) {
        this.enterAlarm = enterAlarm;
        updateAlarmState();
    }

    /**
     * distAlarm 500 with leaveAlarm on enables the check even with enterAlarm off; with both
     * distances 0 nothing is checked.
     */
    public final void updateAlarmState() {
        alarmActive = (distAlarm > 0.0 && leaveAlarm) || (distAlarm2 > 0.0 && enterAlarm);
    }

    @Override
    public void restoreState(boolean reset) {
        BaseBundle savedState;
        if (reset) {
            stateStore.clear("ESTADO_TrackingService");
        } else if ((savedState = stateStore.load("ESTADO_TrackingService", null)) != null && savedState.getBoolean("activo", false)) {
            String tracksData = savedState.getString("tracks");
            boolean aaEnter = savedState.getBoolean("aa_l", false);
            boolean aaLeave = savedState.getBoolean("aa_c", false);
            int points = savedState.getInt("lps_mt", 0);
            if (tracksData != null) {
                ArrayList allTracks = TrackCatalog.listTracks(false, null);
                for (String entry : tracksData.split(",")) {
                    String[] parts = entry.split("\\|");
                    Optional<TrackSummary> maybeSummary = ((ArrayList<TrackSummary>) allTracks).stream()
                            .filter(trackSummary -> trackSummary.name.equals(parts[0]))
                            .findFirst();
                    if (maybeSummary.isPresent()) {
                        TrackSummary summary = maybeSummary.get();
                        Track track = TrackDbHelper.loadTrack(Integer.parseInt(parts[1]), true, false, false);
                        if (track != null) {
                            TrackEntry trackEntry = new TrackEntry();
                            trackEntry.track = track;
                            trackEntry.marker = new MapOverlayItem(null, 0, 0, 0, 0, 0,
                                    new Date(), summary.typeId, summary.baseName, summary.name);
                            tracks.put(summary, trackEntry);
                        }
                    }
                }
            }
            reloadTracks();
            app.runOnMainThread(() -> resumeTracking(aaLeave, aaEnter, points));
        }
    }

    @Override
    public LoggerType getMode() {
        return LoggerType.MULTITRACKING;
    }

    /**
     * Pairs a followed person's accumulated track with the marker drawn at their latest position.
     */
    public static class TrackEntry {
        public Track track;
        public MapOverlayItem marker;
    }
}
