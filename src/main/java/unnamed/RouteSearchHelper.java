/*
 * Plans a new route for a track and reports it through a RouteCallback. searchRoute picks a mode
 * and parameters, first from the track's stored extras and otherwise from preferences. It builds
 * the request points with buildRouteWaypoints and sends them to RouteRequester for mode 2 and to
 * BRouterClient for every other mode. A found route passes through onRouteSearchResult, which
 * stores the parameters, marks it as researched and queues a GPX export before calling back. The
 * callback receives null when no points can be built or when the BRouterClient call throws.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.BaseBundle;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class RouteSearchHelper {
    @FunctionalInterface
    public interface RouteCallback {
        void onResult(Track route);
    }

    public static void exportTrackToGpx(Track route) {
        // The file name comes from the current time in milliseconds, inside the application's temp
        // directory.
        File gpxFile = new File(Aplicacion.instance.getTempFile(), System.currentTimeMillis() + ".gpx");
        boolean status = GpxExporter.write(gpxFile.getAbsolutePath(), route, false, false);
        // The checksum is refreshed only when the write reports success.
        if (status) route.checksum = route.computeSignature();
    }

    public static void onRouteSearchResult(
            int mode, String param1, String param2, RouteCallback callback,
            Track route, String errorMsg, int status) {
        if (route != null) {
            // The route keeps the mode and parameters used, so a later searchRoute on it reuses
            // them from its extras.
            RouteUpdater.storeParameters(route, mode, param1, param2);
            route.getOrCreateExtras().putBoolean("researched", true);
            // The export runs on the worker executor, so the callback below may run before the
            // file is written.
            Aplicacion.instance.getWorkerExecutor().execute(() -> exportTrackToGpx(route));
        }
        // Called even when route is null, so callers must handle a failed search.
        callback.onResult(route);
    }

    /**
     * Returns the origin, the chosen markers and then the end point, so a non-null list holds at
     * least two entries. Returns null when the track has no last point. RouteTracker, through
     * searchRoute, passes the latitude as startLon and the longitude as startLat.
     */
    public static List<MapOverlayItem> buildRouteWaypoints(
            Track origRoute, double finalTs, double startLon, double startLat) {
        GeoPoint endLoc = origRoute.getLastPoint();
        if (endLoc == null) {
            return null;
        }
        ArrayList<MapOverlayItem> requestPoints = new ArrayList<>();
        // origin point
        requestPoints.add(new MapOverlayItem(null, 0, 0, startLat, startLon,
                0.0f, new Date(), 38, "", ""));

        // Stays -1 when no marker qualifies, in which case only the origin and end point are sent.
        int startIdx = -1;
        boolean defaultRoute = true;

        List<MapOverlayItem> markers = origRoute.getMarkers();
        int numMarkers = markers.size();
        // search for optimal first waypoint
        for (int i = 0; i < numMarkers; i++) {
            MapOverlayItem waypoint = markers.get(i);
            double dist = waypoint.style.distanceFromStart;
            int zoom = waypoint.zoomLevel;
            // First pass: only markers farther along than finalTs and whose zoomLevel is outside
            // 1000 to 2000 and not 15 or 38, the values this method gives its own origin and end
            // entries.
            if (dist > finalTs
                    && !(
                    (zoom >= 1000
                            && zoom <= 2000)
                            || zoom == 15
                            || zoom == 38)) {
                double dstStart = GeoUtils.distance(startLon, startLat, waypoint.latitude, waypoint.longitude);
                // Accepts a marker when the straight distance from the start plus finalTs is less
                // than its distance along the track, with both compared in the same units as
                // finalTs.
                if (dstStart + finalTs < dist) {
                    startIdx = i;
                    defaultRoute = false;
                    break;
                }
            }
        }
        // search for possible first waypoint
        if (startIdx < 0) {
            for (int i = 0; i < numMarkers; i++) {
                MapOverlayItem waypoint = markers.get(i);
                double dist = waypoint.style.distanceFromStart;
                if (dist > finalTs) {
                    double dstStart = GeoUtils.distance(startLon, startLat, waypoint.latitude, waypoint.longitude);
                    // Second pass accepts a marker of any type but requires twice the straight
                    // distance, and leaves defaultRoute true.
                    if (dstStart * 2 + finalTs < dist) {
                        startIdx = i;
                        break;
                    }
                }
            }
        }
        // add the waypoints from startIdx to the end
        if (startIdx >= 0) {
            // Sampling step: with 10 markers and startIdx 2, (10 - 2) / 4 + 1 = 3.
            int delta = (numMarkers - startIdx) / 4 + 1;
            for (int i = startIdx; i < numMarkers; i++) {
                MapOverlayItem waypoint = markers.get(i);
                int zoom = waypoint.zoomLevel;
                if ((zoom >= 1000
                        && zoom <= 2000)
                        || zoom == 15
                        || zoom == 38) {
                    // these types are only sampled when no optimal first waypoint was found
                    if (defaultRoute && ((i + delta) % delta == 0)) {
                        // do not add if waypoint is near end point
                        if (Math.abs(waypoint.longitude - endLoc.longitude) > 1e-5
                                || Math.abs(waypoint.latitude - endLoc.latitude) > 1e-5) {
                            requestPoints.add(new MapOverlayItem(null, 0, 0,
                                    waypoint.longitude, waypoint.latitude, 0.0f, new Date(),
                                    waypoint.zoomLevel, waypoint.getTitle(), waypoint.getDescription()));
                        }
                    }

                } else {
                    // Markers outside the sampled values are always added once the start index is
                    // found.
                    requestPoints.add(new MapOverlayItem(null, 0, 0,
                            waypoint.longitude, waypoint.latitude, 0.0f, new Date(),
                            waypoint.zoomLevel, waypoint.getTitle(), waypoint.getDescription()));
                }
            }
        }
        // final point
        requestPoints.add(new MapOverlayItem(null, 0, 0,
                endLoc.longitude, endLoc.latitude, 0.0f, new Date(),
                15, "", ""));

        return requestPoints;
    }

    public static void searchRoute(Track originalRoute, Track importedGpx, double percentage, double startLon, double startLat, RouteCallback callback) {
        // which service
        int mode = 0;
        String param1 = null;
        String param2 = null;
        BaseBundle extras = originalRoute.getExtras();
        // Stored parameters are reused only when r_param1 is present; r_mode then defaults to 0.
        if (extras != null &&
                (param1 = extras.getString("r_param1")) != null) {
            // reuse route parameters
            mode = extras.getInt("r_mode", 0);
            param2 = extras.getString("r_param2");
        } else {
            String[] modes = BrouterSegments.getProfileNames(false);
            SharedPreferences prefsRoute = PreferenceStore.getPreferences(Aplicacion.instance.config.preferencesName);
            // The preference key suffix is 3 when routing profiles exist, 2 for vehicle routing
            // and 1 otherwise; keyVehTmp below follows the same rule.
            String keyModTmp = modes != null ? "3" : Aplicacion.instance.config.vehicleRouting ? "2" : "1";
            int ser = prefsRoute.getInt("br_2_typ_df" + keyModTmp, 0);
            String keyVehTmp = "1";
            if (modes != null) {
                keyVehTmp = "3";
            } else if (Aplicacion.instance.config.vehicleRouting) {
                keyVehTmp = "2";
            }
            int mod2 = prefsRoute.getInt("br_2_veh_df" + keyVehTmp, 0);
            String[] entries;
            String[] entries2;
            if (modes != null) {
                entries = modes;
            } else {
                entries = Aplicacion.instance.getResources().
                        getStringArray(Aplicacion.instance.config.vehicleRouting ? R.array.entries_route_vh_br_off
                                : R.array.entries_route_mod_no_broute);
            }
            if (modes == null && !Aplicacion.instance.config.vehicleRouting) {
                entries2 = Aplicacion.instance.getResources().
                        getStringArray(R.array.entries_route_mod2_no_broute);
            } else {
                entries2 = null;
            }
            // An index beyond the list falls back to the first entry.
            if (ser < entries.length)
                param1 = entries[ser];
            else param1 = entries[0];

            // param2 is set only when there are no profiles and no vehicle routing, because only
            // then is entries2 loaded.
            if (entries2 != null && mod2 < entries2.length)
                param2 = entries2[mod2];
        }

        DebugLog.reset();
        AlertUtils.setDialog(null);

        Aplicacion.instance.showMessage(R.string.search_new_route, 1, 2);
        // Lambdas may capture only effectively final variables, and mode and the parameters are
        // reassigned above, so copies are needed.
        final int modeCopy = mode;
        final String param1Copy = param1;
        final String param2Copy = param2;
        RouteProvider.RouteCallback callback2 =
                (route, message, status) -> {
                    onRouteSearchResult(modeCopy, param1Copy, param2Copy, callback, route, message, status);
                };
        // configure waypoints
        double finalTs = importedGpx.length * percentage / 100;
        List<MapOverlayItem> requestPoints = buildRouteWaypoints(importedGpx, finalTs, startLon, startLat);
        if (requestPoints == null || requestPoints.isEmpty()) {
            callback.onResult(null);
            return;
        }
        boolean search3;
        RouteProvider routeProvider;
        // In this branch mode stays 0 unless the extras supplied another value, so
        // preference-chosen routes always go to BRouterClient.
        search3 = switch (mode) {
            case 2 -> {
                routeProvider = new RouteRequester();
                yield true;
            }
            default -> {
                routeProvider = new BRouterClient();
                yield false;
            }
        };
        if (search3) {
            // This call is not inside the try below, so an exception from RouteRequester reaches
            // the caller.
            routeProvider.routeWithCallback(requestPoints, callback2, true, 0, 0, -1, 0, param1, param2);
        } else {
            try {
                // Mode 0 passes false and both parameters; every other non-2 mode passes true and
                // only param1.
                if (mode == 0) {
                    routeProvider.routeWithCallback(requestPoints, callback2, false, 0, 0,
                            -1, 0, param1, param2);
                } else {
                    routeProvider.routeWithCallback(requestPoints, callback2, true, 0, 0,
                            -1, 0, param1);
                }
            } catch (Exception e) {
                callback.onResult(null);
            }
        }
    }
}
