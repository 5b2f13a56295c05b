package unnamed;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MockGpsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the current track from the position fixes: start, new segment, pause and stop. A fix
 * is kept when its accuracy is within "gps_precision" (m, default 50) and it is at least
 * "gps_dist" metres (default 5) or "gps_time" seconds (default 10) from the last kept point;
 * sensors registered as stats listeners fill in their values on each kept point. Statistics are
 * kept up to date and the track is written to the tracks database every 20 points and on stop.
 */
public class TrackLogger {
    private static final TrackLogger INSTANCE = new TrackLogger();

    /** Told about each point and waypoint added to the current track. */
    public interface TrackListener {
        void onPointAdded(TrackPoint point, boolean recorded);

        void onWaypointAdded(MapOverlayItem item);
    }

    public Track track = new Track();
    public boolean recording;
    public boolean paused;
    public boolean newSegmentPending;
    public boolean waypointsHidden;
    public int mode;
    public int state;
    public Location lastLocation;
    public TrackPoint lastPoint;
    public int unsavedPoints;
    public double minDistance = 5;
    public long minTime = 10000L;
    public float maxAccuracy = 50f;
    public final List<ResultCallback2> statsListeners = new ArrayList<>();
    public final List<TrackListener> listeners = new ArrayList<>();
    public final LocationListener2 locationListener = this::onLocation;
    /** The recording time and the distance recorded, as the dashboard and the statistics drawer show them. */
    public final DataRegistry.DataField timeField = new DataRegistry.DataField(DataRegistry.DataKeys.TIEMPO_GRABANDO);
    public final DataRegistry.DataField distanceField = new DataRegistry.DataField(DataRegistry.DataKeys.DISTANCIA_RECORRIDA);

    public static TrackLogger getInstance() {
        return INSTANCE;
    }

    public Track getCurrentTrack() {
        return track;
    }

    public Track getTrack() {
        return track;
    }

    public synchronized void setTrack(Track track) {
        this.track = track == null ? new Track() : track;
        lastPoint = this.track.getLastPoint();
    }

    /** Reads the recording settings again. */
    public void applyChanges() {
        SharedPreferences prefs = PreferenceStore.getPreferences(Aplicacion.instance.config.placeholder);
        minDistance = number(prefs, "gps_dist", 5);
        minTime = (long) (number(prefs, "gps_time", 10) * 1000);
        maxAccuracy = (float) number(prefs, "gps_precision", 50);
    }

    private static double number(SharedPreferences prefs, String key, double def) {
        try {
            return Double.parseDouble(prefs.getString(key, String.valueOf(def)).trim());
        } catch (Exception e) {
            try {
                return prefs.getInt(key, (int) def);
            } catch (Exception e2) {
                return def;
            }
        }
    }

    /**
     * Starts (or resumes) recording; mode is kept for the services that ask for it. Returns 0 when
     * recording, 1 when the positioning could not be started.
     */
    public synchronized int startRecording(boolean externalGps, int mode) {
        applyChanges();
        this.mode = mode;
        if (!recording) {
            // the device's GPS, or the external Bluetooth GPS of the settings
            LocationService gps = LocationService.getInstance();
            if (!(externalGps ? gps.startExternal(Aplicacion.instance.config.tracking) : gps.start())) return 1;
            Aplicacion.instance.progressNotifier.register(LocationEvent.TYPE, locationListener);
        }
        // A pause ends the segment: recording goes on in a new one.
        if (paused && track.getCurrentSegment().size() > 0) newSegmentPending = true;
        recording = true;
        Aplicacion.instance.config.enlarged = true;
        paused = false;
        Aplicacion.instance.refreshWidgets(true);
        return 0;
    }

    /** Starts recording unless it is already running; true when it runs afterwards. */
    public boolean tryStartRecording() {
        return recording || startRecording(false, mode) == 0;
    }

    /** Whether a paused recording can go on. */
    public boolean canResumeRecording() {
        return paused && track.hasLocation();
    }

    /**
     * Stops recording: mode 1 only pauses (the next start continues in a new segment), other modes
     * stop. The track is saved, then the handler (when given) gets 268431361 when it was saved or
     * 268431362 when not; with clear a new empty track follows.
     */
    public synchronized void stopLogging(int mode, Handler handler, boolean clear) {
        if (recording) {
            Aplicacion.instance.progressNotifier.unregister(LocationEvent.TYPE, locationListener);
        }
        recording = false;
        Aplicacion.instance.config.enlarged = false;
        paused = mode == 1;
        Aplicacion.instance.refreshWidgets(true);
        boolean saved = save();
        if (handler != null) handler.sendEmptyMessage(saved ? 268431361 : 268431362);
        if (clear) clearTrack();
    }

    public void stopTracking(int mode, Handler handler) {
        stopLogging(mode, handler, false);
    }

    /** Forgets the current track (what was saved stays in the database). */
    public synchronized void clearTrack() {
        track = new Track();
        lastPoint = null;
        unsavedPoints = 0;
        newSegmentPending = false;
    }

    /** Saves the current track and goes on recording into a new one. */
    public synchronized void createNewTrack() {
        save();
        clearTrack();
    }

    /** Starts a new segment in the current track. */
    public synchronized void newSegment() {
        if (track.getCurrentSegment().size() > 0) track.addNewSegment();
    }

    public void setState(int state, Handler handler, boolean save) {
        this.state = state;
        if (save) save();
        if (handler != null) handler.obtainMessage(6749, track).sendToTarget();
    }

    public void setMode(boolean hidden, int mode) {
        this.waypointsHidden = hidden;
        this.mode = mode;
    }

    public synchronized void onLocation(LocationEvent event) {
        if (event == null || event.location == null) return;
        Location loc = event.location;
        lastLocation = loc;
        if (!recording || paused) return;
        if (loc.hasAccuracy() && loc.getAccuracy() > maxAccuracy) return;
        long time = loc.getTime() > 0 ? loc.getTime() : System.currentTimeMillis();
        if (lastPoint != null && !newSegmentPending) {
            double d = GeoUtils.distance(lastPoint.lat, lastPoint.lon, loc.getLatitude(), loc.getLongitude());
            if (d < minDistance && time - lastPoint.time < minTime) return;
        }
        addFix(loc.getLongitude(), loc.getLatitude(), loc.hasAltitude() ? (float) loc.getAltitude() : 0f, time);
    }

    /**
     * Adds one position to the current segment and updates the statistics.
     */
    public synchronized TrackPoint addFix(double lon, double lat, float elevation, long time) {
        if (newSegmentPending) {
            newSegment();
            newSegmentPending = false;
        }
        TrackPoint point;
        if (!statsListeners.isEmpty()) {
            SensorTrackPoint sp = new SensorTrackPoint(lon, lat, elevation, time);
            for (ResultCallback2 l : new ArrayList<>(statsListeners)) l.onResult(track.getStyle(), sp);
            point = sp;
        } else {
            point = new TrackPoint(lon, lat, elevation, time);
        }
        PolylineShape segment = track.getCurrentSegment();
        segment.addPoint(point, false);
        TrackStorage.computeSegment(segment);
        TrackStorage.normalize(track);
        lastPoint = point;
        for (TrackListener l : new ArrayList<>(listeners)) l.onPointAdded(point, true);
        if (++unsavedPoints >= 20) save();
        publishStats();
        return point;
    }

    /** Publishes the track's recorded time and distance (length, in metres). */
    public void publishStats() {
        AppConfig c = Aplicacion.instance.config;
        timeField.value = timeField.prefix = DistanceFormatter.formatDuration(track.duration);
        timeField.suffix = "";
        distanceField.value = String.format(Aplicacion.systemLocale, "%,.2f", c.distanceFactor * track.length);
        distanceField.suffix = c.distanceUnit;
        Aplicacion.instance.broadcaster.publishAll(timeField, distanceField);
    }

    /** Writes the track to the database when it has points. */
    public synchronized boolean save() {
        if (!track.hasLocation()) return false;
        // the adapter's incremental save: new segments and points are appended to the stored track
        unsavedPoints = 0;
        return TrackDbHelper.saveTrackWithPreview(track, false, false);
    }

    public void addWaypoint(MapOverlayItem item) {
        track.addMarker(item, false, true);
        for (TrackListener l : new ArrayList<>(listeners)) l.onWaypointAdded(item);
    }

    /** Adds the waypoint to the current track, saving the track when asked. */
    public void saveWaypointToTrack(MapOverlayItem item, boolean save) {
        addWaypoint(item);
        if (save) save();
    }

    public void deleteWaypoint(MapOverlayItem item) {
        track.removeMarker(item);
    }

    public boolean areWaypointsHidden() {
        return waypointsHidden;
    }

    public void addTrackListener(TrackListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeTrackListener(TrackListener listener) {
        listeners.remove(listener);
    }

    public void addStatsListener(ResultCallback2 listener) {
        if (!statsListeners.contains(listener)) statsListeners.add(listener);
    }

    public void removeStatsListener(ResultCallback2 listener) {
        statsListeners.remove(listener);
    }

    /** The last position received, recorded or not. */
    public Location getVisibleLocation() {
        return lastLocation != null ? lastLocation : LocationService.getInstance().getLastKnownLocation(true);
    }

    public double getAltitude() {
        Location loc = getVisibleLocation();
        return loc != null && loc.hasAltitude() ? loc.getAltitude() : (lastPoint != null ? lastPoint.altitude : 0);
    }

    /** 0 no fix, 1 poor (over 50 m), 2 fair (over 15 m), 3 good. */
    public int getSignalLevel() {
        Location loc = lastLocation;
        if (loc == null || System.currentTimeMillis() - loc.getTime() > 30000L) return 0;
        if (!loc.hasAccuracy() || loc.getAccuracy() > 50) return 1;
        return loc.getAccuracy() > 15 ? 2 : 3;
    }

    /** Whether the track layer has something to show. */
    public boolean isOverlayActive() {
        return recording || track.hasLocation();
    }

    public boolean hasOverlay() {
        return isOverlayActive();
    }

    /** Plays a stored track as mock positions. */
    public void startMockTrack(long trackId, String path) {
        Intent intent = new Intent(Aplicacion.instance, MockGpsService.class);
        intent.putExtra("trackid", trackId);
        intent.putExtra("trackpath", path);
        Aplicacion.instance.startService(intent);
        // the mock GPS is on: MockGpsService replays and the stats panel shows its controls
        Aplicacion.instance.config.compact = true;
    }

    public void stopMockTracking() {
        if (Aplicacion.instance.config.compact) Aplicacion.instance.stopService(new Intent(Aplicacion.instance, MockGpsService.class));
        Aplicacion.instance.config.compact = false;
    }

    /** The pause of the mock positions: the running MockGpsService pauses its replay, or goes on. */
    public void stopMockService() {
        if (!Aplicacion.instance.config.compact) return;
        Aplicacion.instance.bindService(new Intent(Aplicacion.instance, MockGpsService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ((MockGpsService.LocalBinder) binder).getService().togglePause();
                Aplicacion.instance.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
    }

    /**
     * Applies a recording state handed over later: the track to go on with, and whether to record
     * (in the given mode).
     */
    public static void applyState(TrackLogger owner, Track track, int mode, boolean record, long delayMillis, String name,
                                  boolean newSegment, boolean keep, boolean dryRun, boolean silent, boolean background) {
        if (dryRun) return;
        if (track != null) owner.setTrack(track);
        if (name != null && !name.isEmpty()) owner.track.setBaseName(name);
        if (newSegment) owner.newSegmentPending = true;
        if (record) owner.startRecording(false, mode);
        else if (!keep) owner.stopLogging(0, null, false);
    }
}
