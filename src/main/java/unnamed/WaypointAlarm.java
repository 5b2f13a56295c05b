/*
 * Tracks one target waypoint from location fixes, feeding distance, time-to-go and bearing to
 * display fields and to the route tracker, and raises a proximity alarm. start registers the inner
 * location listener; stop unregisters it and marks the instance used, after which start throws.
 * Fixes are handled at most once every two seconds: they pass through onLocation to processFix,
 * which computes the figures, may trigger the alarm when armed and inside the threshold, then
 * formats the fields and posts the refresh to the main thread. triggerWaypointAlarm limits repeat
 * alarms for one waypoint by a count, a five-second gap and a shrinking distance mark.
 */
package unnamed;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Locale;

public class WaypointAlarm implements ServiceListener {
    /**
     * True between start and stop; the listener and onLocation check it, and refreshTarget and
     * notifyNavigation do nothing while it is false.
     */
    public boolean active;
    /**
     * Starts false, so no alarm fires until enableAlarm is called.
     */
    public boolean armed;
    public boolean used; // set by stop(); start() may not be called afterwards

    public MapOverlayItem target;
    public MapOverlayItem lastTarget;
    /**
     * Alarm bookkeeping for lastTarget; minDistance is not reset when the waypoint changes, only
     * overwritten after each alarm.
     */
    public int alarmCount;
    public long lastAlarmTime;
    public double minDistance = Double.MAX_VALUE;

    // config
    public int distanceThresholdMeters;
    public int maxAlarms;

    public final LocationListener2 locationListener = new LocationListener2() {
        public long lastUpdate; // throttle: only process every 2+ seconds

        @Override
        public void onLocationEvent(LocationEvent event) {
            long now = System.currentTimeMillis();
            // lastUpdate starts at 0, so the first event after start always passes the throttle.
            if (isActive(WaypointAlarm.this) && now - this.lastUpdate > 2000) {
                this.lastUpdate = now;
                handleLocation(WaypointAlarm.this, event);
            }
        }
    };

    public final DataRegistry.DataField etaField;
    public final DataRegistry.DataField distanceField;
    public final DataRegistry.DataField bearingField;

    public WaypointAlarm() {
        // The constants are read through a null-typed expression, which works only because they
        // are static members of DataKeys.
        this.etaField = new DataRegistry.DataField(((DataRegistry.DataKeys) null).ETE_NEXTPOI);
        this.distanceField = new DataRegistry.DataField(((DataRegistry.DataKeys) null).DISTANCIA_NEXTPOI);
        this.bearingField = new DataRegistry.DataField(((DataRegistry.DataKeys) null).RUMBO_NEXTPOINORTEVERDADERO);
        // Preferences are read once here; later changes apply only after another loadPreferences
        // call.
        loadPreferences();
    }

    public static boolean isActive(WaypointAlarm alarm) {
        return alarm.active;
    }

    public static void handleLocation(WaypointAlarm alarm, LocationEvent event) {
        alarm.onLocation(event);
    }

    // --- ServiceListener callbacks ---

    @Override
    public void legacyUpdate(int i, int status) {}

    @Override
    public void loadPreferences() {
        SharedPreferences prefs = PreferenceStore.getPreferences(Aplicacion.instance.config.placeholder);
        // 80 and 4 are the fallbacks passed to PrefsHelper.getInt when the keys are absent.
        this.distanceThresholdMeters = PrefsHelper.getInt(prefs, "gps_dist_wpt", 80);
        this.maxAlarms = PrefsHelper.getInt(prefs, "max_wptAlarm", 4);
    }

    @Override public void onPause() {}
    @Override public void onStop() {}
    @Override public double onResume() { return 0.0; }
    @Override public void onAcquire() {}
    @Override public void onRelease() {}

    @Override
    public void enableAlarm() { this.armed = true; }

    @Override
    public void disableAlarm() { this.armed = false; }

    @Override public void onRouteChanged(Track track) {}
    @Override public void onTimeTick(long time) {}
    @Override public void onTargetChanged(MapOverlayItem container) {}

    // --- Public lifecycle ---

    /**
     * Start tracking a waypoint. Throws once the instance has been stopped.
     */
    @Override
    public void start(Track track, MapOverlayItem target) {
        if (this.used) {
            throw new RuntimeException("one use only class!!");
        }
        if (target == null) {
            throw new RuntimeException("");
        }
        this.active = true;
        this.target = target;
        // The target is posted before the listener is registered, so observers learn of it before
        // any fix is processed.
        Aplicacion.instance.progressNotifier.post(new VisitorEvent(target));
        Aplicacion.instance.progressNotifier.register(LocationEvent.TYPE, this.locationListener);
    }

    @Override
    public void stop() {
        this.active = false;
        this.used = true;
        Aplicacion.instance.progressNotifier.unregister(LocationEvent.TYPE, this.locationListener);
    }

    /**
     * Posts the current target again while tracking is active.
     */
    @Override
    public void refreshTarget() {
        MapOverlayItem wp = this.target;
        if (!this.active || wp == null) return;
        Aplicacion.instance.progressNotifier.post(new VisitorEvent(wp));
    }

    // --- Internal ---

    public final void notifyNavigation(double distance, long eta, int heading) {
        if (this.active) {
            RouteTracker.getInstance().onGeocachingUpdate(distance, eta, heading);
        }
    }

    /**
     * Push updated field values to the data registry.
     */
    public final void refreshFields() {
        Aplicacion.instance.broadcaster.update(
            this.distanceField, this.etaField, this.bearingField);
    }

    public final void onLocation(LocationEvent event) {
        if (!this.active) return;
        processFix(
            event.location.getLatitude(),
            event.location.getLongitude(),
            (double) event.location.getSpeed(),
            (double) event.location.getBearing(),
            event.averageSpeed);
    }

    public final void processFix(double lat, double lon, double speed, double bearing, double averageSpeed) {
        // Without a target there is nothing to measure; the active check already happened in
        // onLocation.
        if (this.target == null) return;

        long now = System.currentTimeMillis();
        MapOverlayItem wp = this.target;
        double distance = GeoUtils.distance(lat, lon, wp.latitude, wp.longitude);

        long eta;
        AppConfig config = Aplicacion.instance.config;
        // When bouncy is set and cutoff is positive, cutoff replaces the average speed as the
        // divisor: 1200 at cutoff 4 gives 300. A non-positive average speed gives 0.
        if (config.bouncy && config.cutoff > 0.0d) {
            eta = (long) (distance / config.cutoff);
        } else {
            eta = averageSpeed > 0.0d ? (long) (distance / averageSpeed) : 0L;
        }

        // The bearing is truncated to whole degrees; updateDisplay later maps negative values into
        // 0..360.
        int heading = (int) GeoUtils.bearing(lat, lon, wp.latitude, wp.longitude);

        // alarm
        if (this.armed && distance < (double) this.distanceThresholdMeters) {
            triggerWaypointAlarm(now, this.target, distance);
        }

        // UI
        updateDisplay(distance, eta, heading);
        notifyNavigation(distance, eta, heading);
    }

    public final void updateDisplay(double distance, long eta, double bearing) {
        AppConfig config = Aplicacion.instance.config;

        // distance: large unit with two decimals, otherwise small unit rounded to tens above 10
        double scaled = distance * config.stepScale;
        // Example: a scaled value of 1.234 shows as "1" plus the separator and "23"; the fraction
        // is truncated, not rounded.
        if (scaled >= 1.0) {
            String intPart = String.valueOf((int) scaled);
            String fracPart = String.format(Locale.US, "%c%02d",
                Aplicacion.instance.config.decimalSeparator,
                (int)((scaled - (int) scaled) * 100.0));
            this.distanceField.value = intPart;
            this.distanceField.decimals = fracPart;
            this.distanceField.unit = config.contentDescription;
        } else {
            int display = (int) (distance * config.endScale);
            // Values above 10 round to the nearest ten, halves up: 47 becomes 50 and 44 becomes
            // 40; 10 and below stay exact.
            if (display > 10) display = ((display + 5) / 10) * 10;
            this.distanceField.value = String.valueOf(display);
            this.distanceField.decimals = "";
            this.distanceField.unit = config.zLabel;
        }

        // bearing: normalised to 0..360, scaled, formatted "%03d"
        double scaledBearing = (bearing + 360.0) % 360.0;
        int scaledBearingInt = (int) (scaledBearing * config.bottomScale);
        this.bearingField.value = String.format(Aplicacion.systemLocale, "%03d", scaledBearingInt);

        // ETA (remaining time formatting)
        this.etaField.value = DistanceFormatter.formatTime(eta);

        // The fields are written on the calling thread; only the broadcast runs on the main
        // thread.
        Aplicacion.instance.runOnMainThread(() -> refreshFields());
    }

    public final void triggerWaypointAlarm(long now, MapOverlayItem wp, double distance) {
        // Same waypoint, already fired max times → ignore
        if (wp == this.lastTarget && this.alarmCount >= this.maxAlarms) return;

        if (wp == this.lastTarget) {
            // Same waypoint: wait 5 s and require the distance to be below the last mark
            if (now - this.lastAlarmTime <= 5000) return;
            // The negated comparison also returns for a NaN distance.
            if (!(distance < minDistance)) return;
        } else {
            // New waypoint → reset the alarm counter
            this.lastTarget = wp;
            this.alarmCount = 0;
        }

        this.lastAlarmTime = now;
        this.alarmCount++;
        // Each alarm sets the next mark at 55% of the current distance: an alarm at 60 requires
        // the next one to come under 33.
        minDistance = distance * 0.55;

        DebugLog.trace();

        AlarmNotifier.show(wp, distance);

        Aplicacion app = Aplicacion.instance;
        // The update event with the alias and bitmap is posted only when config.mutable is set.
        if (app.config.mutable) {
            app.progressNotifier.post(new UpdateEvent(wp.alias, wp.bitmap));
        }

    }
}
