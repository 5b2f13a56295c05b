package unnamed;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows a route from the position fixes. Each fix is matched to the nearest route point (the
 * search starts near the last match), which gives the distance still to go, the distance off the
 * route (the tracker's cross-track value) and the time to the end at the current average speed;
 * these go to the route tracker. With the distance alarm on, leaving the route by more than the
 * setting "gps_dist_ruta" (m, default 50) beeps, at most every 10 s. With the waypoint alarm on,
 * coming within "gps_dist_wpt" (m, default 80) of a waypoint of the route sounds the waypoint
 * alarm, once per waypoint. In waypoint mode the target is the current waypoint: on reaching it
 * the next one of the route becomes the target.
 */
public class RouteNavigator implements ServiceListener {
    public final boolean waypointMode;
    public Track route;
    public List<TrackPoint> points = new ArrayList<>();
    /** Distance from the start to each point. */
    public double[] along = new double[0];
    public MapOverlayItem target;
    public boolean active;
    public boolean routeAlarm;
    public boolean waypointAlarm;
    public int lastIndex;
    public double progress;
    public long lastAlarm;
    /** The waypoint the waypoint alarm last sounded for. */
    public MapOverlayItem alarmed;
    public int offRouteMeters = 50;
    public int waypointMeters = 80;
    public final LocationListener2 locationListener = this::onLocation;

    public RouteNavigator(Track route, boolean waypointMode) {
        this.waypointMode = waypointMode;
        setRoute(route);
        loadPreferences();
    }

    public final void setRoute(Track route) {
        this.route = route;
        points = new ArrayList<>();
        if (route != null) {
            for (PolylineShape segment : route.getSegments()) {
                try {
                    for (Object o : segment.getPoints()) points.add((TrackPoint) o);
                } finally {
                    segment.unlockRead();
                }
            }
        }
        int n = points.size();
        along = new double[n];
        for (int i = 1; i < n; i++) {
            TrackPoint a = points.get(i - 1), b = points.get(i);
            along[i] = along[i - 1] + GeoUtils.distance(a.lat, a.lon, b.lat, b.lon);
        }
        lastIndex = 0;
    }

    @Override
    public void legacyUpdate(int from, int to) {
        if (from >= 0 && from < points.size()) lastIndex = from;
    }

    @Override
    public void loadPreferences() {
        SharedPreferences prefs = PreferenceStore.getPreferences(Aplicacion.instance.config.placeholder);
        offRouteMeters = parseInt(prefs, "gps_dist_ruta", 50);
        waypointMeters = parseInt(prefs, "gps_dist_wpt", 80);
    }

    private static int parseInt(SharedPreferences prefs, String key, int def) {
        try {
            return Integer.parseInt(prefs.getString(key, String.valueOf(def)).trim());
        } catch (Exception e) {
            try {
                return prefs.getInt(key, def);
            } catch (Exception e2) {
                return def;
            }
        }
    }

    @Override
    public void onPause() {
        active = false;
    }

    @Override
    public void onStop() {
        stop();
    }

    @Override
    public double onResume() {
        return progress;
    }

    @Override
    public void onAcquire() {
        routeAlarm = true;
    }

    @Override
    public void onRelease() {
        routeAlarm = false;
    }

    @Override
    public void enableAlarm() {
        waypointAlarm = true;
    }

    @Override
    public void disableAlarm() {
        waypointAlarm = false;
    }

    @Override
    public void onRouteChanged(Track track) {
        setRoute(track);
    }

    @Override
    public void onTimeTick(long time) {
    }

    @Override
    public void onTargetChanged(MapOverlayItem target) {
        this.target = target;
    }

    @Override
    public void start(Track track, MapOverlayItem target) {
        if (track != null && track != route) setRoute(track);
        this.target = target;
        active = true;
        Aplicacion.instance.progressNotifier.register(LocationEvent.TYPE, locationListener);
    }

    @Override
    public void stop() {
        active = false;
        Aplicacion.instance.progressNotifier.unregister(LocationEvent.TYPE, locationListener);
    }

    @Override
    public void refreshTarget() {
        if (target != null) Aplicacion.instance.progressNotifier.post(new VisitorEvent(target));
    }

    public void onLocation(LocationEvent event) {
        if (!active || event == null || event.location == null) return;
        onFix(event.location.getLatitude(), event.location.getLongitude(), event.location.getSpeed(), event.averageSpeed);
    }

    /**
     * One position fix: speeds in m/s.
     */
    public void onFix(double lat, double lon, double speed, double averageSpeed) {
        int n = points.size();
        // a route of waypoints only can still be followed waypoint by waypoint
        if (n == 0 && !(waypointMode && target != null)) return;
        RouteTracker tracker = RouteTracker.getInstance();
        double offRoute = 0, toGo = 0;
        TrackPoint p = null;
        if (n > 0) {
            int best = nearestIndex(lat, lon);
            lastIndex = best;
            p = points.get(best);
            offRoute = GeoUtils.distance(lat, lon, p.lat, p.lon);
            double total = along[n - 1];
            toGo = Math.max(0, total - along[best]);
            progress = total > 0 ? (total - toGo) * 100.0 / total : 0;
        }
        long eta = averageSpeed > 0 ? (long) (toGo / averageSpeed) : 0L;
        if (waypointMode && target != null) {
            double dist = GeoUtils.distance(lat, lon, target.lat, target.lon);
            int heading = (int) GeoUtils.bearing(lat, lon, target.lat, target.lon);
            long wptEta = averageSpeed > 0 ? (long) (dist / averageSpeed) : 0L;
            tracker.onRouteUpdate(offRoute, dist, wptEta, eta, heading, speed);
            if (dist < waypointMeters) nextTarget(tracker, dist);
            if (n == 0) return;
        } else {
            // the last value is the cross-track distance the tracker shows (XTE)
            tracker.onNavUpdate(route, p.lat, p.lon, toGo, offRoute, 0L, eta, p.altitude, offRoute);
            if (waypointAlarm) checkWaypoints(lat, lon);
        }
        long now = System.currentTimeMillis();
        if (routeAlarm && offRoute > offRouteMeters && now - lastAlarm > 10000L) {
            lastAlarm = now;
            beep();
        }
    }

    private int nearestIndex(double lat, double lon) {
        int n = points.size();
        int best = -1;
        double bestDist = Double.MAX_VALUE;
        // Near the last match first; a wide miss falls back to the whole route.
        int from = Math.max(0, lastIndex - 50), to = Math.min(n, lastIndex + 200);
        for (int pass = 0; pass < 2; pass++) {
            for (int i = from; i < to; i++) {
                TrackPoint q = points.get(i);
                double d = GeoUtils.distance(lat, lon, q.lat, q.lon);
                if (d < bestDist) {
                    bestDist = d;
                    best = i;
                }
            }
            if (bestDist <= offRouteMeters || (from == 0 && to == n)) break;
            from = 0;
            to = n;
        }
        return best;
    }

    /** The waypoint alarm for the first waypoint of the route within reach, once per waypoint. */
    private void checkWaypoints(double lat, double lon) {
        for (MapOverlayItem wpt : route.getMarkers()) {
            double dist = GeoUtils.distance(lat, lon, wpt.lat, wpt.lon);
            if (dist < waypointMeters) {
                if (wpt != alarmed) {
                    alarmed = wpt;
                    AlarmNotifier.show(wpt, dist);
                }
                return;
            }
        }
    }

    private void nextTarget(RouteTracker tracker, double dist) {
        List<MapOverlayItem> markers = route.getMarkers();
        final int i = markers.indexOf(target);
        if (waypointAlarm && target != alarmed) {
            alarmed = target;
            AlarmNotifier.show(target, dist);
        }
        if (i >= 0 && i + 1 < markers.size()) {
            final MapOverlayItem next = markers.get(i + 1);
            target = next;
            // The tracker shows the next waypoint; not from inside this event's delivery.
            Aplicacion.instance.runOnMainThread(() -> tracker.setCurrentWaypoint(next, i + 1));
        }
    }

    private static ToneGenerator tone;

    private static void beep() {
        try {
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 600);
        } catch (RuntimeException ignored) {
        }
    }
}
