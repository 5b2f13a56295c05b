package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;

/**
 * Whole-track corrections: elevations from the DEM, elevation smoothing, removal of GPS jumps and
 * simplification. Each recomputes the track's statistics when it changes the points.
 */
public abstract class TrackProcessor {

    /** Window (points) of the elevation smoothing; setting "elevation_kernel". */
    public static int smoothingWindow = 5;

    public static void init() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Aplicacion.instance);
        try {
            smoothingWindow = Math.max(1, Integer.parseInt(prefs.getString("elevation_kernel", "5").trim()));
        } catch (Exception e) {
            smoothingWindow = 5;
        }
    }

    /**
     * Smooths the elevations with a moving average of the given window, then recomputes.
     */
    public static void process(Track track, int window) {
        if (window > 1) {
            for (PolylineShape segment : track.getSegments()) {
                List<TrackPoint> points = pointsOf(segment);
                int n = points.size();
                float[] smoothed = new float[n];
                int half = window / 2;
                for (int i = 0; i < n; i++) {
                    double sum = 0;
                    int count = 0;
                    for (int j = Math.max(0, i - half); j <= Math.min(n - 1, i + half); j++) {
                        sum += points.get(j).altitude;
                        count++;
                    }
                    smoothed[i] = (float) (sum / count);
                }
                for (int i = 0; i < n; i++) setElevation(points.get(i), smoothed[i]);
            }
        }
        TrackStorage.attach(track);
    }

    /**
     * After a route was computed: points without elevation take it from the DEM when
     * fillElevations, and the statistics are recomputed when recompute.
     */
    public static void process(Track track, boolean fillElevations, boolean recompute) {
        if (fillElevations) {
            Geodesy dem = Geodesy.getInstance();
            for (PolylineShape segment : track.getSegments()) {
                for (TrackPoint p : pointsOf(segment)) {
                    if (p.altitude == 0f) {
                        float e = dem.getElevation(p.lat, p.lon);
                        if (e > Geodesy.NO_DATA) setElevation(p, e);
                    }
                }
            }
        }
        if (recompute) TrackStorage.attach(track);
    }

    /**
     * Whether the DEM covers the track's first and last points.
     */
    public static boolean canUseDem(Track track) {
        TrackPoint first = track.getFirstPoint(), last = track.getLastPoint();
        if (first == null) return false;
        Geodesy dem = Geodesy.getInstance();
        return dem.getElevation(first.lat, first.lon) > Geodesy.NO_DATA && dem.getElevation(last.lat, last.lon) > Geodesy.NO_DATA;
    }

    /**
     * Replaces every point elevation the DEM knows (and the waypoints' when withMarkers).
     * Returns whether any point changed.
     */
    public static boolean applyDem(Track track, boolean withMarkers, boolean recompute) {
        Geodesy dem = Geodesy.getInstance();
        boolean changed = false;
        for (PolylineShape segment : track.getSegments()) {
            for (TrackPoint p : pointsOf(segment)) {
                float e = dem.getElevation(p.lat, p.lon);
                if (e > Geodesy.NO_DATA && e != p.altitude) {
                    setElevation(p, e);
                    changed = true;
                }
            }
        }
        if (withMarkers) changed |= demMarkers(track, false);
        if (changed && recompute) TrackStorage.attach(track);
        return changed;
    }

    /**
     * The correction without DEM: the elevations are smoothed with the configured window.
     */
    public static boolean applyAlternative(Track track, boolean withMarkers, boolean recompute) {
        if (track.getFirstPoint() == null) return false;
        process(track, Math.max(3, smoothingWindow));
        return true;
    }

    /**
     * Removes GPS jumps: a point farther than maxMeters from both its neighbours while they are
     * close to each other is dropped.
     */
    public static void filter(Track track, int maxMeters) {
        for (PolylineShape segment : track.getSegments()) {
            List<TrackPoint> points = pointsOf(segment);
            if (points.size() < 3) continue;
            List<TrackPoint> kept = new ArrayList<>();
            kept.add(points.get(0));
            for (int i = 1; i < points.size() - 1; i++) {
                TrackPoint prev = kept.get(kept.size() - 1), p = points.get(i), next = points.get(i + 1);
                double a = GeoUtils.distance(prev.lat, prev.lon, p.lat, p.lon);
                double b = GeoUtils.distance(p.lat, p.lon, next.lat, next.lon);
                double c = GeoUtils.distance(prev.lat, prev.lon, next.lat, next.lon);
                if (a > maxMeters && b > maxMeters && c < maxMeters) continue;
                kept.add(p);
            }
            kept.add(points.get(points.size() - 1));
            segment.setPointsWithLength(kept);
        }
        TrackStorage.attach(track);
    }

    /**
     * A copy of the track whose segments keep only the points needed to stay within tolerance
     * metres of the original line.
     */
    public static Track simplify(Track track, double tolerance) {
        Track result = new Track();
        result.copyPropertiesFrom(track);
        List<PolylineShape> segments = new ArrayList<>();
        for (PolylineShape segment : track.getSegments()) {
            TrackPoint[] points = pointsOf(segment).toArray(new TrackPoint[0]);
            if (points.length == 0) continue;
            final double cosLat = Math.cos(Math.toRadians(points[0].lat));
            PointProjection metres = new PointProjection() {
                @Override
                public double getX(Object p) {
                    return ((TrackPoint) p).lon * 111320.0 * cosLat;
                }

                @Override
                public double getY(Object p) {
                    return ((TrackPoint) p).lat * 110540.0;
                }
            };
            TrackPoint[] simple = new PathSimplifier(new TrackPoint[0], metres).simplify(points, tolerance, true);
            PolylineShape copy = segment.copy(false);
            List<TrackPoint> list = new ArrayList<>();
            for (TrackPoint p : simple) list.add(p.clone());
            copy.setPointsWithLength(list);
            segments.add(copy);
        }
        result.setSegments(segments);
        result.setMarkers(new ArrayList<>(track.getMarkers()));
        TrackStorage.attach(result);
        return result;
    }

    /**
     * Waypoints get their elevation from the DEM. Returns whether the DEM gave any.
     */
    public static boolean addDemElevation(Track track, boolean onlyMissing, boolean recompute) {
        boolean changed = demMarkers(track, onlyMissing);
        if (changed && recompute) TrackStorage.attach(track);
        return changed;
    }

    /**
     * As addDemElevation, but a waypoint the DEM does not cover keeps its elevation and only the
     * ones without any are filled.
     */
    public static boolean addDemElevationFallback(Track track, boolean onlyMissing, boolean recompute) {
        return addDemElevation(track, true, recompute);
    }

    private static boolean demMarkers(Track track, boolean onlyMissing) {
        Geodesy dem = Geodesy.getInstance();
        boolean changed = false;
        for (MapOverlayItem marker : track.getMarkers()) {
            if (onlyMissing && marker.altitude != 0f) continue;
            float e = dem.getElevation(marker.latitude, marker.longitude);
            if (e > Geodesy.NO_DATA) {
                marker.altitude = e;
                changed = true;
            }
        }
        return changed;
    }

    private static List<TrackPoint> pointsOf(PolylineShape segment) {
        try {
            return new ArrayList<>((List<TrackPoint>) segment.getPoints());
        } finally {
            segment.unlockRead();
        }
    }

    private static void setElevation(TrackPoint p, float e) {
        p.altitude = e;
    }
}
