/*
 * Keeps one shared tracker for the routes loaded on the map: a list of routes, the waypoints shown
 * with them, and one current route that the overlay draws and that navigation follows. Route
 * tracking, waypoint navigation and geocaching are started by startTracking, startWaypointNav and
 * startGeocaching. Each of these stops the previous navigator held in serviceListener before
 * starting a new one, and resetTracking stops it and zeroes every progress value. The callbacks
 * onNavUpdate, onRouteUpdate and onGeocachingUpdate act only while their own mode flag is set;
 * they store the numbers and refresh the data fields in labelSet. Route and waypoint lists are
 * replaced by edited copies instead of being changed in place, and saveState and restore carry
 * routes and mode flags across restarts through StateStore.
 */
package unnamed;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.utils.SlopeSegment;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Network links among the loaded routes report back through onLinkUpdated, which only redraws;
 * activateRoute and addRoutes attach this tracker as the listener of each NetworkLink route they
 * add and register it with NetworkLinkManager.
 */
public class RouteTracker extends AbstractTrackController implements NotificationSounds.ChangeListener, NetworkLink.Listener
{
    /**
     * Returns the object that Holder builds in its static initializer, so one instance exists per
     * class loader and it is created the first time Holder is touched.
     */
    public static RouteTracker getInstance() {
        return RouteTracker.Holder.get();
    }
    
    /**
     * The twenty data fields this class fills. Each is bound to its key once in the constructor,
     * gets its unit in loadPreferences, receives values from the update methods and is wiped by
     * resetLabels.
     */
    public final DataRegistry.DataField etaLabel;
    public final DataRegistry.DataField eteLabel;
    public final DataRegistry.DataField vmgLabel;
    public final DataRegistry.DataField xteLabel;
    public final DataRegistry.DataField delayLabel;
    public final DataRegistry.DataField wptLabel;
    public final DataRegistry.DataField percentLabel;
    public final DataRegistry.DataField eteFinalLabel;
    public final DataRegistry.DataField etaFinalLabel;
    public final DataRegistry.DataField routeLabel;
    public final DataRegistry.DataField destDistanceLabel;
    public final DataRegistry.DataField bearingTrueLabel;
    public final DataRegistry.DataField bearingMagLabel;
    public final DataRegistry.DataField finenessFinalLabel;
    public final DataRegistry.DataField finenessNextLabel;
    public final DataRegistry.DataField escalatorSegDistLabel;
    public final DataRegistry.DataField escalatorSlopeDistLabel;
    public final DataRegistry.DataField escalatorCurrentSlopeLabel;
    public final DataRegistry.DataField escalatorAvgSlopeLabel;
    public final DataRegistry.DataField escalatorAltSlopeLabel;
    
    /**
     * Registry the fields are published to; most update methods first ask it whether a field's key
     * is visible and skip all formatting when it is not.
     */
    public final DataRegistry labelSet;
    /**
     * Speed stored by onRouteUpdate and shown by updateSpeedValue in the VMG field after unit
     * conversion.
     */
    public double speed;
    /**
     * Mode flag for waypoint navigation. startWaypointNav sets it together with
     * app.config.wptNavActive, and resetTracking clears both copies.
     */
    public boolean wptNav;
    /**
     * Read from the "track_bandera" preference; when true, a route newly added by activateRoute or
     * addRoutes gets addTrackEndpoints called on it.
     */
    public boolean trackFlag;
    /**
     * Read from preferences; the start methods turn the waypoint warning on only when this is set.
     */
    public boolean wptAlarm;
    /**
     * Read from preferences; startTracking turns the distance warning on only when this is set.
     */
    public boolean routeAlarm;
    /**
     * Heading in degrees, written by the update callbacks and converted to the two bearing fields
     * by updateBearingLabels.
     */
    public int heading;
    /**
     * onNavUpdate stores its startDistance argument here, while onRouteUpdate copies its
     * distanceTravelled argument into it.
     */
    public double startDistance;
    public double averageSpeed;
    /**
     * Saved under "currWptNav"; resetTracking sets it to -1, and on restore it is used only when
     * it lies inside the current route's marker list.
     */
    public int waypointIndex;
    /**
     * Altitude of the route's last marker, taken when waypoint navigation starts;
     * updateFinenessLabel measures the climb to it.
     */
    public double lastWaypointElevation;
    /**
     * Position along the current route, in the unit of Track.length. Zero or less means no
     * position yet, and then getCurrentSegment and findNextSegment return null. Segment lookups
     * test it against each segment's half-open span from dFromStartPoint up to dFromStartPoint +
     * distance.
     */
    public double routeDistanceDone;
    /**
     * Written by onNavUpdate and onRouteUpdate and shown by updateXteLabel as a distance after
     * multiplying by distanceFactor.
     */
    public double altitudeGain;
    public final BusListener eventListener;
    /**
     * Percentage written by onNavUpdate; getRouteDistance multiplies the route length by it and
     * updatePercentLabel shows it without decimals.
     */
    public double percentComplete;
    /**
     * Signed seconds from onNavUpdate; updateElapsedLabel shows it as hours and minutes with the
     * seconds in the field's extra part.
     */
    public long delay;
    public float altitude;
    /**
     * Cached slope segments. Each lookup reuses its cache while routeDistanceDone stays inside it;
     * resetTracking clears both, and setSelectedRoute clears the current one.
     */
    public SlopeSegment currentSegment;
    public SlopeSegment nextSegment;
    /**
     * Track last passed to onNavUpdate; checkProximity needs it non-null, and both startTracking
     * and resetTracking clear it.
     */
    public Track nearbyRoute;
    /**
     * Route drawn by the overlay and followed by the modes. While any mode runs, activateRoute and
     * dropRoute leave it in place.
     */
    public Track currentRoute;
    /**
     * Marker whose lat and lon follow every position given to onNavUpdate; its screen bounds are
     * recomputed whenever the overlay has coefficients.
     */
    public final MapOverlayItem defaultWaypoint;
    /**
     * Navigation target. removeWaypoint refuses to delete it, and resetTracking clears it.
     */
    public MapOverlayItem currentWaypoint;
    public final RouteOverlay overlay;

    /** The layer that draws the routes being followed. */
    public RouteOverlay getRouteLayer() {
        return overlay;
    }
    /**
     * Formats the times of the ETA fields; loadPreferences switches its seconds off.
     */
    public final TimeFormatter timeFormatter;
    /**
     * Loaded routes as a raw list of Track, in activation order: activateRoute moves the activated
     * route, or the running current route, to the end, and dropRoute falls back to the last entry.
     */
    public List routes;
    /**
     * Markers of the loaded routes that the overlay shows; every change builds a new list and
     * assigns it here.
     */
    public List visibleWaypoints;
    /**
     * Read from the "climb_alert" preference; announceSegment speaks entry and exit messages only
     * when it is set.
     */
    public boolean climbAlert;
    /**
     * Mode flag for route tracking, set with app.config.trackingActive by startTracking and
     * cleared with it by resetTracking.
     */
    public boolean tracking;
    /**
     * Mode flag for geocaching, set with app.config.geocachingActive by startGeocaching and
     * cleared with it by resetTracking.
     */
    public boolean geocaching;
    /**
     * Distance-warning state, mirrored into app.config.routeAlarm and saved as
     * "avisadorAlejamiento".
     */
    public boolean distanceWarning;
    /**
     * Waypoint-warning state, mirrored into app.config.waypointAlarm and saved as "avisadorWpt".
     */
    public boolean waypointWarning;
    /**
     * Shown by updateDistanceLabel; in onNavUpdate it is the amount subtracted from the route
     * length to get the percentage.
     */
    public double distanceTravelled;
    /**
     * A value of zero or less leaves the ETA and ETE fields untouched, so they keep whatever they
     * last showed.
     */
    public long timeElapsed;
    public long timeRemaining;
    /**
     * Navigator of the running mode. resetTracking stops it but keeps the reference. Methods that
     * act only during waypoint navigation call it without a null check and rely on
     * startWaypointNav having set it.
     */
    public ServiceListener serviceListener;
    
    /**
     * Built only once, through Holder.
     */
    public RouteTracker() {
        // The method reference is held in a final field, so startTracking subscribes and
        // resetTracking unsubscribes the very same object.
        this.eventListener = this::onEventLocation;
        this.etaLabel = new DataRegistry.DataField(DataRegistry.DataKey.ETA);
        this.eteLabel = new DataRegistry.DataField(DataRegistry.DataKey.ETE);
        this.vmgLabel = new DataRegistry.DataField(DataRegistry.DataKey.VMG);
        this.xteLabel = new DataRegistry.DataField(DataRegistry.DataKey.XTE);
        this.delayLabel = new DataRegistry.DataField(DataRegistry.DataKey.RETRASO);
        this.wptLabel = new DataRegistry.DataField(DataRegistry.DataKey.WPT);
        this.percentLabel = new DataRegistry.DataField(DataRegistry.DataKey.PORCENTAJE_RUTA);
        this.eteFinalLabel = new DataRegistry.DataField(DataRegistry.DataKey.ETE_FINAL);
        this.etaFinalLabel = new DataRegistry.DataField(DataRegistry.DataKey.ETA_FINAL);
        this.routeLabel = new DataRegistry.DataField(DataRegistry.DataKey.RUTA);
        this.destDistanceLabel = new DataRegistry.DataField(DataRegistry.DataKey.DISTANCIA_DESTINO);
        this.bearingTrueLabel = new DataRegistry.DataField(DataRegistry.DataKey.RUMBO_DESTINONORTEVERDADERO);
        this.bearingMagLabel = new DataRegistry.DataField(DataRegistry.DataKey.RUMBO_DESTINOMAGNETICO);
        this.finenessFinalLabel = new DataRegistry.DataField(DataRegistry.DataKey.FINEZA_FINAL);
        this.finenessNextLabel = new DataRegistry.DataField(DataRegistry.DataKey.FINEZA_SIGUIENTE);
        this.escalatorSegDistLabel = new DataRegistry.DataField(DataRegistry.DataKey.ESCALATOR_DISTANCIA_TRAMO);
        this.escalatorSlopeDistLabel = new DataRegistry.DataField(DataRegistry.DataKey.ESCALATOR_DISTANCIA_PENDIENTE);
        this.escalatorCurrentSlopeLabel = new DataRegistry.DataField(DataRegistry.DataKey.ESCALATOR_PENDIENTE_ACTUAL);
        this.escalatorAvgSlopeLabel = new DataRegistry.DataField(DataRegistry.DataKey.ESCALATOR_PENDIENTE_MEDIA_TRAMO);
        this.escalatorAltSlopeLabel = new DataRegistry.DataField(DataRegistry.DataKey.ESCALATOR_INC_ALT_PENDIENTE);
        // Fields are written into the application's shared broadcaster, not into a registry owned
        // by this class.
        this.labelSet = Aplicacion.instance.broadcaster;
        this.defaultWaypoint = new MapOverlayItem(null, 0, 0, 0.0, 0.0, 0.0f, null, 45, "", "");
        this.overlay = new RouteOverlay();
        this.timeFormatter = TimeFormatter.getInstance();
        this.routes = new ArrayList();
        this.visibleWaypoints = new ArrayList();
    }
    
    /**
     * Runs only when at least one bearing field is visible. Both values are always computed and
     * sent together through one updateAll call.
     */
    private void updateBearingLabels() {
        if (this.labelSet.isVisible(this.bearingTrueLabel.key) || this.labelSet.isVisible(this.bearingMagLabel.key)) {
            // Wraps the heading into 0..359 before scaling. For example, heading 370 gives (370 +
            // 360) % 360 = 10, shown as "010" when angleFactor is 1.
            final String bearingTrue = String.format(Aplicacion.systemLocale, "%03d", (int)((this.heading + 360) % 360 * this.app.config.angleFactor));
            // Declination is subtracted and the result cut to int before wrapping. For example,
            // heading 10 and declination 15.5 give (int)(-5.5) = -5, then (-5 + 360) % 360 = 355,
            // shown as "355".
            final String bearingMag = String.format(Aplicacion.systemLocale, "%03d", (int)(((int)(this.heading - MagneticDeclination.getInstance().getDeclination()) + 360) % 360 * this.app.config.angleFactor));
            final DataRegistry.DataField[] fields = new DataRegistry.DataField[2];
            this.bearingTrueLabel.value = bearingTrue;
            fields[0] = this.bearingTrueLabel;
            this.bearingMagLabel.value = bearingMag;
            fields[1] = this.bearingMagLabel;
            this.labelSet.updateAll(fields);
        }
    }
    
    /**
     * Ignored unless waypoint navigation or tracking runs; geocaching alone does not take a new
     * target here.
     */
    public void setCurrentWaypoint(final MapOverlayItem currentWaypoint, final int waypointIndex) {
        if (this.wptNav || this.tracking) {
            this.currentWaypoint = currentWaypoint;
            this.waypointIndex = waypointIndex;
            this.updateWaypointLabel();
        }
    }
    
    /**
     * Waypoint-navigation callback that stores the navigator's numbers and then refreshes the
     * speed, fineness, distance, bearing, time and XTE fields.
     */
    public void onRouteUpdate(final double altitudeGain, final double distanceTravelled, final long timeElapsed, final long timeRemaining, final int heading, final double speed) {
        if (!this.wptNav) {
            return;
        }
        this.altitudeGain = altitudeGain;
        this.distanceTravelled = distanceTravelled;
        this.timeElapsed = timeElapsed;
        this.timeRemaining = timeRemaining;
        this.heading = heading;
        // In this mode startDistance simply mirrors distanceTravelled.
        this.startDistance = distanceTravelled;
        this.speed = speed;
        this.updateSpeedValue();
        this.updateFinenessLabel();
        this.updateSpeedLabel();
        this.updateDistanceLabel();
        this.updateBearingLabels();
        this.updateTimeLabel();
        this.updateTimeLabelsInternal();
        this.updateRemainingTime();
        this.updateEteLabel();
        this.updateXteLabel();
    }
    
    /**
     * Only during waypoint navigation is the navigator asked to refresh its target; the waypoint
     * field is refreshed in every case.
     */
    public void refreshTrack() {
        if (this.wptNav) {
            this.serviceListener.refreshTarget();
        }
        this.updateWaypointLabel();
    }
    
    /**
     * The first route with a matching id is reloaded from the database on mainExecutor and swapped
     * in by loadRoute and finishRouteSelection. While tracking is active the current route is
     * passed over and the search goes on with later routes.
     */
    public void selectRouteById(final long targetId) {
        for (final Track route : (List<Track>) this.routes) {
            if (route.trackId != targetId) {
                continue;
            }
            if (!this.app.config.trackingActive || route != this.currentRoute) {
                this.app.mainExecutor.execute(() -> this.loadRoute(targetId, route));
                break;
            }
        }
    }
    
    /**
     * Redraws markers and paths and posts RoutesChangedEvent without changing any list.
     */
    public void refreshOverlay() {
        this.overlay.refreshWaypoints();
        this.overlay.rebuildPathAsync(null, -1);
        this.app.progressNotifier.post(new RoutesChangedEvent());
    }
    
    /**
     * While a mode runs, only the current route is kept; with no mode every route goes and
     * currentRoute becomes null.
     */
    public void clearRoutes() {
        final ArrayList<Track> remainingRoutes = new ArrayList<Track>();
        if (!this.wptNav && !this.tracking && !this.geocaching) {
            this.currentRoute = null;
        }
        else {
            remainingRoutes.add(this.currentRoute);
        }
        // Each dropped NetworkLink route is unregistered, while the kept current route stays
        // registered.
        for (final Track track : (List<Track>) this.routes) {
            if (track instanceof NetworkLink && track != this.currentRoute) {
                NetworkLinkManager.getInstance().unregister((NetworkLink)track);
            }
        }
        this.routes = remainingRoutes;
        // Shown waypoints shrink to a copy of the kept route's markers, or to an empty list.
        this.visibleWaypoints = (this.currentRoute != null) ? new ArrayList(this.currentRoute.getMarkers()) : new ArrayList();
        this.updateCurrentRoute();
        this.overlay.refreshWaypoints();
        this.overlay.rebuildPathAsync(null, -1);
        this.app.progressNotifier.post(new RoutesChangedEvent());
    }
    
    /**
     * The redraw and event happen only when a route was actually removed. The result is false when
     * the route was not loaded or is the route of a running mode.
     */
    public boolean removeRoute(final Track track) {
        final boolean removed = this.dropRoute(track);
        if (removed) {
            this.overlay.refreshWaypoints();
            this.overlay.rebuildPathAsync(null, -1);
            this.app.progressNotifier.post(new RoutesChangedEvent());
        }
        return removed;
    }
    
    /**
     * dropRoute is tried for every entry. The result is true only when every call succeeded, and
     * true for an empty list, and the overlay refresh and event depend on that same result.
     */
    public boolean removeRoutes(final List list) {
        boolean removed = true;
        for (final Track route : (List<Track>) list) {
            removed &= this.dropRoute(route);
        }
        if (removed) {
            this.overlay.refreshWaypoints();
            this.overlay.rebuildPathAsync(null, -1);
            this.app.progressNotifier.post(new RoutesChangedEvent());
        }
        return removed;
    }
    
    @Override
    public MapContext getMapContext() {
        return this.overlay;
    }
    
    /**
     * The current navigation target is refused with an error message and false. Otherwise the
     * first route holding the item loses it, both marker lists are rebuilt as copies, and true is
     * returned. False also means no loaded route holds it.
     */
    public boolean removeWaypoint(final MapOverlayItem mapOverlayItem) {
        if (mapOverlayItem == this.currentWaypoint) {
            this.app.showMessage(R.string.error, 0, 3);
        }
        else {
            for (final Track track : (List<Track>) this.routes) {
                if (track.getMarkers().contains(mapOverlayItem)) {
                    final ArrayList<MapOverlayItem> trackWaypoints = new ArrayList<MapOverlayItem>(track.getMarkers());
                    trackWaypoints.remove(mapOverlayItem);
                    track.setMarkers(trackWaypoints);
                    final ArrayList<MapOverlayItem> visibleWpts = new ArrayList<MapOverlayItem>(this.visibleWaypoints);
                    visibleWpts.remove(mapOverlayItem);
                    this.visibleWaypoints = visibleWpts;
                    this.overlay.refreshWaypoints();
                    this.overlay.rebuildPathAsync(null, -1);
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override
    public void start(final Object... array) {
        super.start(array);
        this.overlay.setDrawing(true);
    }
    
    /**
     * Forwards a stop notice to the navigator when one exists.
     */
    public void notifyTrackerStop() {
        if (this.serviceListener != null) {
            this.serviceListener.onStop();
        }
    }
    
    @Override
    public void stop() {
    }
    
    /**
     * Empties the value of all twenty fields without pushing any update to labelSet.
     */
    public final void resetLabels() {
        this.escalatorCurrentSlopeLabel.clear();
        this.escalatorAvgSlopeLabel.clear();
        this.escalatorSegDistLabel.clear();
        this.escalatorAltSlopeLabel.clear();
        this.etaLabel.clear();
        this.eteLabel.clear();
        this.destDistanceLabel.clear();
        this.escalatorSlopeDistLabel.clear();
        this.etaFinalLabel.clear();
        this.eteFinalLabel.clear();
        this.finenessFinalLabel.clear();
        this.finenessNextLabel.clear();
        this.percentLabel.clear();
        this.delayLabel.clear();
        this.bearingTrueLabel.clear();
        this.bearingMagLabel.clear();
        this.routeLabel.clear();
        this.vmgLabel.clear();
        this.wptLabel.clear();
        this.xteLabel.clear();
    }
    
    /**
     * Asks the overlay to clear its routes and then adds only the current route, if there is one.
     */
    public final void updateCurrentRoute() {
        this.overlay.clearRoutes();
        if (this.currentRoute != null) {
            // A route with flags 0 gets flag 1 only while slope display is on; replaceRoute later
            // puts the replaced route back to 0.
            if (this.overlay.isShowSlopes() && this.currentRoute.flags == 0) {
                this.currentRoute.flags = 1;
            }
            this.overlay.addRoute(this.currentRoute);
        }
    }
    
    /**
     * Dropping the cached segment makes the next getCurrentSegment scan the segments again. The
     * track is added to the overlay while currentRoute stays as it is.
     */
    public void setSelectedRoute(final Track track) {
        this.currentSegment = null;
        this.overlay.addRoute(track);
    }
    
    /**
     * Result handler of the proximity search. It does nothing for null or once tracking is no
     * longer active.
     */
    public final void replaceRoute(final Track track) {
        if (track == null) {
            return;
        }
        if (!this.app.config.trackingActive) {
            return;
        }
        final Track currentRoute = this.currentRoute;
        // resetTracking must come first. With tracking still set, activateRoute would keep the old
        // route as current, and startTracking would follow the old route again.
        this.resetTracking();
        this.activateRoute(track);
        if (currentRoute != null) {
            // A replaced route whose extras hold "researched" set to true is unloaded. Any other
            // replaced route stays loaded and drawn, with its flag reset to 0.
            if (currentRoute.getExtras() != null && currentRoute.getExtras().getBoolean("researched", false)) {
                this.removeRoute(currentRoute);
            }
            else {
                this.overlay.addRoute(currentRoute);
                currentRoute.flags = 0;
            }
        }
        this.startTracking();
    }
    
    /**
     * Works only when neither tracking nor waypoint navigation runs; geocaching does not block it.
     */
    public void resetRouteProgress() {
        if (this.currentRoute == null) {
            return;
        }
        if (this.tracking || this.wptNav) {
            return;
        }
        this.currentRoute.resetProgress();
        this.updateCurrentRoute();
        this.overlay.rebuildPathAsync(null, -1);
    }
    
    /**
     * Runs on each NetworkLinkEvent while tracking, through the subscription made in
     * startTracking. It needs tracking active, a last location, a reported nearby track and a
     * current route. It hands both routes, the percentage and the position to RouteSearchHelper,
     * whose result goes to replaceRoute.
     */
    public void checkProximity() {
        final Location location = LocationService.getInstance().getLastLocation(false);
        if (this.app.config.trackingActive && location != null && this.nearbyRoute != null && this.currentRoute != null) {
            final Track currentRoute = this.currentRoute;
            final Track nearbyRoute = this.nearbyRoute;
            RouteSearchHelper.searchRoute(currentRoute, nearbyRoute, this.percentComplete, location.getLatitude(), location.getLongitude(), route -> this.replaceRoute(route));
        }
    }
    
    /**
     * Scans every loaded route for this exact item. When no route holds it, the item is appended
     * to the current route through addWaypoint.
     */
    public void selectWaypoint(final MapOverlayItem mapOverlayItem) {
        Track track = null;
    search:
        for (final Track candidate : (List<Track>) this.routes) {
            for (final MapOverlayItem item : candidate.getMarkers()) {
                if (item == mapOverlayItem) {
                    track = candidate;
                    break search;
                }
            }
        }
        if (track == null) {
            this.addWaypoint(mapOverlayItem);
        }
        else {
            // When a loaded route already holds the item, the current route is re-activated, which
            // moves it to the end of the list, and the navigator is told.
            this.activateRoute(this.currentRoute);
            if (this.serviceListener != null) {
                this.serviceListener.onRouteChanged(this.currentRoute);
            }
        }
    }
    
    public float getAltitude() {
        return this.altitude;
    }
    
    /**
     * Runs only while track logging is on and the delay field is visible.
     */
    public final void updateElapsedLabel() {
        if (!this.app.config.trackLogging) {
            return;
        }
        if (!this.labelSet.isVisible(this.delayLabel.key)) {
            return;
        }
        final long abs = Math.abs(this.delay);
        final long n = abs / 3600L;
        final long n2 = abs - 3600L * n;
        final long n3 = n2 / 60L;
        // For example, delay -3725 gives abs 3725, then 1 hour, a remainder of 125, 2 minutes and
        // 5 seconds, so the value is "-01:02" and the extra is ":05".
        final String format = String.format(Aplicacion.systemLocale, "%s%02d:%02d", (this.delay < 0L) ? "-" : "", n, n3);
        final String format2 = String.format(Aplicacion.systemLocale, ":%02d", n2 - n3 * 60L);
        this.delayLabel.value = format;
        this.delayLabel.extra = format2;
        this.labelSet.update(this.delayLabel);
    }
    
    /**
     * Adds one marker to the current route, creating an empty Track when there is none, then
     * activates that route and tells the navigator.
     */
    public void addWaypoint(final MapOverlayItem mapOverlayItem) {
        final CoefficientProvider coefficients = this.overlay.getCoefficients();
        if (coefficients != null) {
            // Screen bounds are computed only when the overlay already has coefficients.
            mapOverlayItem.updateBounds(coefficients, new int[2]);
        }
        if (this.currentRoute == null) {
            this.currentRoute = new Track();
        }
        this.currentRoute.addMarker(mapOverlayItem, false, true);
        // A route already in the list gets its new marker added to the shown waypoints here,
        // because activateRoute adds markers only for routes it loads anew.
        if (this.routes.contains(this.currentRoute)) {
            final ArrayList<MapOverlayItem> visibleWpts = new ArrayList<MapOverlayItem>(this.visibleWaypoints);
            visibleWpts.add(mapOverlayItem);
            this.visibleWaypoints = visibleWpts;
            this.overlay.refreshWaypoints();
        }
        this.activateRoute(this.currentRoute);
        if (this.serviceListener != null) {
            this.serviceListener.onRouteChanged(this.currentRoute);
        }
    }
    
    /**
     * Shows distanceTravelled times distanceFactor with two decimals and grouping.
     */
    public final void updateDistanceLabel() {
        if (!this.labelSet.isVisible(this.destDistanceLabel.key)) {
            return;
        }
        final double distance = this.distanceTravelled * this.app.config.distanceFactor;
        DisplayValues.setFormatted(this.destDistanceLabel, distance, "%,.2f");
        this.labelSet.update(this.destDistanceLabel);
    }
    
    /**
     * Appends the markers to the current route and returns the marker count before the append,
     * which is the index of the first new item. For example, a route with 3 markers plus 2 new
     * ones returns 3, and the new markers sit at 3 and 4.
     */
    public int addWaypoints(final List list) {
        if (this.currentRoute == null) {
            this.currentRoute = new Track();
        }
        final Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            ((MapOverlayItem) iterator.next()).group = this.currentRoute;
        }
        final ArrayList<MapOverlayItem> routeWaypoints = new ArrayList<MapOverlayItem>(this.currentRoute.getMarkers());
        final int size = routeWaypoints.size();
        routeWaypoints.addAll(list);
        this.currentRoute.setMarkers(routeWaypoints);
        if (this.routes.contains(this.currentRoute)) {
            final ArrayList<MapOverlayItem> visibleWpts = new ArrayList<MapOverlayItem>(this.visibleWaypoints);
            visibleWpts.addAll(list);
            this.visibleWaypoints = visibleWpts;
            this.overlay.refreshWaypoints();
        }
        this.activateRoute(this.currentRoute);
        if (this.serviceListener != null) {
            this.serviceListener.onRouteChanged(this.currentRoute);
        }
        return size;
    }
    
    /**
     * The argument is the current altitude. Each of the five fields is computed only when visible
     * and cleared when there is no usable segment.
     */
    public final void updateSlopeLabels(final float n) {
        // getCurrentSegment can announce a segment change as a side effect, so this call may
        // speak.
        final SlopeSegment currentSegment = this.getCurrentSegment();
        final SlopeSegment nextSegment = this.findNextSegment();
        if (this.labelSet.isVisible(this.escalatorSegDistLabel.key)) {
            if (currentSegment != null && !currentSegment.skip) {
                final double distance = currentSegment.distance * this.app.config.distanceFactor;
                DisplayValues.setFormatted(this.escalatorSegDistLabel, distance, "%,.2f");
            }
            else {
                this.escalatorSegDistLabel.clear();
            }
            this.labelSet.update(this.escalatorSegDistLabel);
        }
        if (this.labelSet.isVisible(this.escalatorSlopeDistLabel.key)) {
            if (currentSegment != null && this.routeDistanceDone > 0.0) {
                // Distance left to the end of the current segment. For example, a segment starting
                // at 1000 with length 500 and 1200 done leaves 300 before unit scaling.
                final double remaining = (currentSegment.distance + currentSegment.dFromStartPoint - this.routeDistanceDone) * this.app.config.distanceFactor;
                DisplayValues.setFormatted(this.escalatorSlopeDistLabel, remaining, "%,.2f");
            }
            else {
                this.escalatorSlopeDistLabel.clear();
            }
            this.labelSet.update(this.escalatorSlopeDistLabel);
        }
        if (this.labelSet.isVisible(this.escalatorCurrentSlopeLabel.key)) {
            if (currentSegment != null && nextSegment != null) {
                // This field takes its slope from the next segment, not the current one; a rounded
                // value above 9999 in magnitude shows "--".
                final double round = Rounding.convert(1, Aplicacion.instance.config.arrowSize, nextSegment.avgSlope * 100.0);
                this.escalatorCurrentSlopeLabel.value = ((Math.abs(round) > 9999.0) ? "--" : String.valueOf((int)round));
            }
            else {
                this.escalatorCurrentSlopeLabel.clear();
            }
            this.labelSet.update(this.escalatorCurrentSlopeLabel);
        }
        if (this.labelSet.isVisible(this.escalatorAvgSlopeLabel.key)) {
            if (currentSegment != null && !currentSegment.skip) {
                final double round2 = Rounding.convert(1, Aplicacion.instance.config.arrowSize, currentSegment.avgSlope * 100.0);
                this.escalatorAvgSlopeLabel.value = ((Math.abs(round2) > 9999.0) ? "--" : String.valueOf((int)round2));
            }
            else {
                this.escalatorAvgSlopeLabel.clear();
            }
            this.labelSet.update(this.escalatorAvgSlopeLabel);
        }
        if (this.labelSet.isVisible(this.escalatorAltSlopeLabel.key)) {
            if (currentSegment != null && !currentSegment.skip) {
                // Altitude still to climb in the segment. For example, altEnd 850 and altitude 800
                // with altitudeFactor 1 show "50.0".
                final double altitudeDifference = (currentSegment.altEnd - n) * this.app.config.altitudeFactor;
                DisplayValues.setFormatted(this.escalatorAltSlopeLabel, altitudeDifference, "%,.1f");
            }
            else {
                this.escalatorAltSlopeLabel.clear();
            }
            this.labelSet.update(this.escalatorAltSlopeLabel);
        }
    }
    
    /**
     * Command "0" clears the routes but re-activates the route that was current, so it comes back
     * even when no mode kept it; "2" only clears. Any other string is ignored, and null is not
     * accepted.
     */
    public void handleCommand(final String s) {
        if (s.equals("0")) {
            final Track currentRoute = this.currentRoute;
            this.clearRoutes();
            if (currentRoute != null) {
                this.activateRoute(currentRoute);
            }
        }
        else if (s.equals("2")) {
            this.clearRoutes();
        }
    }
    
    /**
     * Fills the ETA field from timeElapsed. The last three characters of the formatted text go to
     * the extra part, so the text must be at least three characters long.
     */
    public final void updateTimeLabelsInternal() {
        if (this.timeElapsed <= 0L) {
            return;
        }
        if (!this.labelSet.isVisible(this.etaLabel.key)) {
            return;
        }
        final String a = this.timeFormatter.format(this.timeElapsed);
        final String substring = a.substring(0, a.length() - 3);
        final String substring2 = a.substring(a.length() - 3);
        this.etaLabel.value = substring;
        this.etaLabel.extra = substring2;
        this.labelSet.update(this.etaLabel);
    }
    
    /**
     * Ascent (m) still ahead on the current route: the rises of its slope segments past the
     * distance done, the segment under way counted for its share ahead. 0 without a route.
     */
    public double getPendingAscent() {
        if (this.currentRoute == null || this.currentRoute.getSimplifiedPoints() == null) {
            return 0.0;
        }
        // Example: a segment from 1000 to 1500 rising 40 with 1200 done adds 40 × (1500 − 1200) /
        // 500 = 24. The same segment with 200 done gives a ratio of 2.6, capped to 1, and adds all
        // 40.
        double ascent = 0.0;
        for (final SlopeSegment segment : this.currentRoute.getSimplifiedPoints()) {
            final double rise = segment.altEnd - segment.altStart;
            final double end = segment.dFromStartPoint + segment.distance;
            if (rise <= 0.0 || segment.distance <= 0.0 || end <= this.routeDistanceDone) {
                continue;
            }
            ascent += rise * Math.min(1.0, (end - this.routeDistanceDone) / segment.distance);
        }
        return ascent;
    }
    
    /**
     * Share of the route length already covered. For example, 2000 × 25 / 100 = 500, and 0 when there
     * is no route or no progress yet.
     */
    public double getRouteDistance() {
        if (this.currentRoute != null && this.percentComplete > 0.0) {
            return this.currentRoute.length * this.percentComplete / 100.0;
        }
        return 0.0;
    }
    
    /**
     * Fills the final ETA field from timeRemaining, split the same way as the ETA field.
     */
    public final void updateRemainingTime() {
        if (this.timeRemaining <= 0L) {
            return;
        }
        if (!this.labelSet.isVisible(this.etaFinalLabel.key)) {
            return;
        }
        final String a = this.timeFormatter.format(this.timeRemaining);
        final String substring = a.substring(0, a.length() - 3);
        final String substring2 = a.substring(a.length() - 3);
        this.etaFinalLabel.value = substring;
        this.etaFinalLabel.extra = substring2;
        this.labelSet.update(this.etaFinalLabel);
    }
    
    /**
     * Called by getCurrentSegment when the position enters a new segment. The argument tells
     * whether the segment left behind was a climbing one, meaning one without the skip flag.
     */
    public final void announceSegment(final boolean b) {
        if (this.currentRoute == null) {
            return;
        }
        final SlopeSegment currentSegment = this.getCurrentSegment();
        if (currentSegment == null) {
            return;
        }
        // A geofence event is posted for each entered climbing segment when segment events are
        // enabled, whether or not voice alerts are on.
        if (!currentSegment.skip && this.app.config.slopeSegmentEvents) {
            Aplicacion.instance.progressNotifier.post(new GeofenceEvent(GeofenceEvent.GeofenceEventType.INSLOPESEGMENT));
        }
        if (this.climbAlert) {
            if (currentSegment.skip) {
                // The exit message is spoken only when leaving a climbing segment, not on a move
                // between two skipped segments.
                if (b) {
                    NotificationSounds.getInstance().speak(this.app.getString(R.string.exit_climb_segment), 1);
                }
                // Distance from routeDistanceDone to the next climbing segment in display units;
                // nothing is spoken when it is zero or less.
                final double n = this.app.config.distanceFactor * SlopeSegmenter.distanceAfter(this.routeDistanceDone, this.currentRoute.getSimplifiedPoints());
                if (n > 0.0) {
                    final String string = this.app.getString(R.string.next_segment, new Object[] { String.format(Locale.getDefault(), " %.2f %s", n, this.app.config.distanceUnit) });
                    NotificationSounds.getInstance().speak(string, 1);
                }
            }
            else {
                // The alarm sound is optional and comes before the spoken entry message.
                if (this.app.config.climbSound) {
                    EventBus.post(new AlarmEvent());
                }
                final String format = String.format(Locale.getDefault(), " %.2f %s", currentSegment.distance * this.app.config.distanceFactor, this.app.config.distanceUnit);
                final String format2 = String.format(Locale.getDefault(), " %.1f %s", Rounding.convert(1, Aplicacion.instance.config.arrowSize, currentSegment.avgSlope * 100.0), this.app.config.slopeUnit);
                final String name = currentSegment.name;
                // Segments with a non-empty name use the message that includes the name.
                final String string2 = (name != null && !name.isEmpty()) ? this.app.getString(R.string.entering_segment2, new Object[] { currentSegment.name, format, format2 }) : this.app.getString(R.string.entering_segment, new Object[] { format, format2 });
                NotificationSounds.getInstance().speak(string2, 1);
            }
        }
    }
    
    /**
     * Fills the ETE field from timeElapsed through formatDuration, with the last three characters
     * moved to the extra part.
     */
    public final void updateTimeLabel() {
        if (this.timeElapsed <= 0L) {
            return;
        }
        if (!this.labelSet.isVisible(this.eteLabel.key)) {
            return;
        }
        final String e = DistanceFormatter.formatDuration(this.timeElapsed);
        final String substring = e.substring(0, e.length() - 3);
        final String substring2 = e.substring(e.length() - 3);
        this.eteLabel.value = substring;
        this.eteLabel.extra = substring2;
        this.labelSet.update(this.eteLabel);
    }
    
    /**
     * Only during waypoint navigation: sets the section on the current route if there is one, then
     * passes the same bounds to the navigator.
     */
    public void updateRouteBounds(final int n, final int n2) {
        if (this.wptNav) {
            if (this.currentRoute != null) {
                this.currentRoute.setSection(n, n2);
            }
            this.serviceListener.legacyUpdate(n, n2);
        }
    }
    
    /**
     * Fills the final ETE field from timeRemaining, split the same way as the ETE field.
     */
    public final void updateEteLabel() {
        if (this.timeRemaining <= 0L) {
            return;
        }
        if (!this.labelSet.isVisible(this.eteFinalLabel.key)) {
            return;
        }
        final String e = DistanceFormatter.formatDuration(this.timeRemaining);
        final String substring = e.substring(0, e.length() - 3);
        final String substring2 = e.substring(e.length() - 3);
        this.eteFinalLabel.value = substring;
        this.eteFinalLabel.extra = substring2;
        this.labelSet.update(this.eteFinalLabel);
    }
    
    /**
     * Returns the cached next segment while the position is still inside it. Otherwise it searches
     * the current segment's soons list for one containing routeDistanceDone and caches the first
     * match. It returns null when no current segment or match exists.
     */
    public SlopeSegment findNextSegment() {
        if (this.routeDistanceDone <= 0.0) {
            return null;
        }
        if (this.nextSegment != null && this.routeDistanceDone >= this.nextSegment.dFromStartPoint && this.routeDistanceDone < this.nextSegment.dFromStartPoint + this.nextSegment.distance) {
            return this.nextSegment;
        }
        if (this.currentRoute == null || this.currentRoute.getSimplifiedPoints() == null) {
            return null;
        }
        final SlopeSegment currentSegment = this.getCurrentSegment();
        if (currentSegment == null) {
            return null;
        }
        if (currentSegment.soons != null) {
            for (final SlopeSegment nextSegment : currentSegment.soons) {
                if (this.routeDistanceDone >= nextSegment.dFromStartPoint && this.routeDistanceDone < nextSegment.dFromStartPoint + nextSegment.distance) {
                    return this.nextSegment = nextSegment;
                }
            }
        }
        return null;
    }
    
    /**
     * Final fineness is the sum of averageSpeed and distanceTravelled, scaled by altitudeFactor
     * and divided by the height between the logger altitude and the last waypoint. For example,
     * 2000 over a difference of 100 gives "20.00". A zero difference keeps the old value but still
     * republishes it.
     */
    public final void updateFinenessLabel() {
        if (this.currentWaypoint == null) {
            return;
        }
        if (!this.labelSet.isVisible(this.finenessFinalLabel.key)) {
            return;
        }
        final double n = TrackLogger.getInstance().getAltitude() - this.lastWaypointElevation;
        if (n != 0.0) {
            final double n2 = this.app.config.altitudeFactor * (this.averageSpeed + this.distanceTravelled) / n;
            DisplayValues.setFormatted(this.finenessFinalLabel, n2, "%,.2f");
        }
        this.labelSet.update(this.finenessFinalLabel);
    }
    
    public MapOverlayItem getCurrentWaypoint() {
        return this.currentWaypoint;
    }
    
    /**
     * Next fineness is distanceTravelled times altitudeFactor divided by the height between the
     * logger altitude and the current waypoint. For example, 1500 over 50 gives "30.00"; a zero
     * difference keeps the old value.
     */
    public final void updateSpeedLabel() {
        if (this.currentWaypoint == null) {
            return;
        }
        if (!this.labelSet.isVisible(this.finenessNextLabel.key)) {
            return;
        }
        final double n = TrackLogger.getInstance().getAltitude() - this.currentWaypoint.altitude;
        if (n != 0.0) {
            final double n2 = this.app.config.altitudeFactor * this.distanceTravelled / n;
            DisplayValues.setFormatted(this.finenessNextLabel, n2, "%,.2f");
        }
        this.labelSet.update(this.finenessNextLabel);
    }
    
    public double getDistance() {
        return this.distanceTravelled;
    }
    
    /**
     * Shows the current route's base name, or the waypoint title when there is no route, cut to
     * ten characters. For example, "Mountain Loop Trail" becomes "Mountain …", and with neither
     * route nor waypoint the field is empty.
     */
    public final void updateDescriptionLabel() {
        String abbreviate;
        if (this.currentRoute != null) {
            abbreviate = StringUtils.abbreviate(this.currentRoute.getBaseName(), "\u2026", 10);
        }
        else {
            abbreviate = (this.currentWaypoint != null) ? StringUtils.abbreviate(this.currentWaypoint.title, "\u2026", 10) : "";
        }
        this.routeLabel.value = abbreviate;
        this.labelSet.update(this.routeLabel);
    }
    
    /**
     * Stops drawing, marks the service paused and queues a state save.
     */
    @Override
    public void pause() {
        this.overlay.setDrawing(false);
        this.serviceState = ServiceState.ServiceStateValue.PAUSED;
        this.persist();
    }
    
    public double getAverageSpeed() {
        return this.averageSpeed;
    }
    
    /**
     * Rounds with no decimals, so 75.4 shows as "75".
     */
    public final void updatePercentLabel() {
        if (!this.labelSet.isVisible(this.percentLabel.key)) {
            return;
        }
        this.percentLabel.value = String.format(Aplicacion.systemLocale, "%,.0f", this.percentComplete);
        this.labelSet.update(this.percentLabel);
    }
    
    /**
     * Turns drawing back on and marks the service started without reloading any state.
     */
    @Override
    public void resume() {
        this.overlay.setDrawing(true);
        this.serviceState = ServiceState.ServiceStateValue.STARTED;
    }
    
    public double getStartDistance() {
        return this.startDistance;
    }
    
    /**
     * Returns the cached segment while the position stays inside it. Otherwise it scans the
     * current route's segments in order and takes the first whose span contains the position.
     */
    public SlopeSegment getCurrentSegment() {
        if (this.routeDistanceDone <= 0.0) {
            return null;
        }
        if (this.currentSegment != null && this.routeDistanceDone >= this.currentSegment.dFromStartPoint && this.routeDistanceDone < this.currentSegment.dFromStartPoint + this.currentSegment.distance) {
            return this.currentSegment;
        }
        if (this.currentRoute == null || this.currentRoute.getSimplifiedPoints() == null) {
            return null;
        }
        for (final SlopeSegment currentSegment : this.currentRoute.getSimplifiedPoints()) {
            if (this.routeDistanceDone >= currentSegment.dFromStartPoint && this.routeDistanceDone < currentSegment.dFromStartPoint + currentSegment.distance) {
                // Whether the segment being left was a climbing one is read before the cache is
                // overwritten.
                final boolean b = this.currentSegment != null && !this.currentSegment.skip;
                // The cache is set before announcing because announceSegment calls
                // getCurrentSegment again, which now returns at once instead of scanning and
                // announcing a second time.
                this.currentSegment = currentSegment;
                this.announceSegment(b);
                return this.currentSegment;
            }
        }
        return null;
    }
    
    /**
     * Puts a route at the end of the list and, when no mode runs, makes it current.
     */
    public void activateRoute(final Track track) {
        final ArrayList<Track> list = new ArrayList<Track>(this.routes);
        Track activated = track;
        // A route not yet loaded is first matched against loaded routes through isSameTrack. Only
        // a truly new route gets endpoints, and its markers join the shown waypoints.
        if (!list.contains(activated)) {
            final Iterator iterator = list.iterator();
            Track chosen = activated;
            boolean isNew = true;
            while (iterator.hasNext()) {
                final Track loaded = (Track) iterator.next();
                if (activated.isSameTrack(loaded)) {
                    // an equivalent route is already loaded; keep it unless navigation is running
                    if (this.tracking || this.wptNav || this.geocaching || this.currentRoute == loaded) {
                        return;
                    }
                    chosen = loaded;
                    isNew = false;
                    break;
                }
            }
            if (isNew && this.trackFlag) {
                chosen.addTrackEndpoints();
            }
            final List visibleWpts = new ArrayList(this.visibleWaypoints);
            visibleWpts.addAll(chosen.getMarkers());
            this.visibleWaypoints = visibleWpts;
            this.overlay.refreshWaypoints();
            activated = chosen;
        }
        else {
            // A route already loaded is taken out here and appended again below, which moves it to
            // the end.
            list.remove(activated);
        }
        list.add(activated);
        // Network-link routes get this tracker as listener and are registered.
        if (activated instanceof NetworkLink) {
            ((NetworkLink)activated).setListener(this);
            NetworkLinkManager.getInstance().register((NetworkLink)activated);
        }
        // While a mode runs, the current route is not replaced; it is moved to the very end
        // instead, after the activated one.
        if (!this.tracking && !this.wptNav && !this.geocaching) {
            this.currentRoute = activated;
            this.updateCurrentRoute();
        }
        else {
            list.remove(this.currentRoute);
            list.add(this.currentRoute);
        }
        // The list, label, redraw and event are updated only after all edits are made on the local
        // copy.
        this.routes = list;
        this.updateDescriptionLabel();
        this.overlay.rebuildPathAsync(null, -1);
        this.app.progressNotifier.post(new RoutesChangedEvent());
    }
    
    /**
     * Returns the navigator's onResume result, or 0 when no navigator exists.
     */
    public double getTrackerValue() {
        if (this.serviceListener != null) {
            return this.serviceListener.onResume();
        }
        return 0.0;
    }
    
    /**
     * Loads routes that are not yet present, skipping any that isSameTrack matches against a
     * loaded one or one added earlier in the same batch. Only the last new route is activated
     * afterwards. When nothing is new, no activation, redraw or event happens.
     */
    public void addRoutes(final List list) {
        final List routes = new ArrayList(this.routes);
        final List visibleWaypoints = new ArrayList(this.visibleWaypoints);
        Track currentRoute = null;
        for (final Track track : (List<Track>) list) {
            if (!routes.contains(track)) {
                boolean alreadyLoaded = false;
                for (final Track loaded : (List<Track>) routes) {
                    if (track.isSameTrack(loaded)) {
                        alreadyLoaded = true;
                        break;
                    }
                }
                if (alreadyLoaded) {
                    continue;
                }
                if (this.trackFlag) {
                    track.addTrackEndpoints();
                }
                routes.add(track);
                // Markers are added here for each new route; activateRoute then finds the route
                // already in the list and does not add them again.
                visibleWaypoints.addAll(track.getMarkers());
                if (track instanceof NetworkLink) {
                    ((NetworkLink)track).setListener(this);
                    NetworkLinkManager.getInstance().register((NetworkLink)track);
                }
                currentRoute = track;
            }
        }
        this.visibleWaypoints = visibleWaypoints;
        this.routes = routes;
        if (currentRoute != null) {
            this.activateRoute(currentRoute);
        }
    }
    
    @Override
    public void loadPreferences() {
        final SharedPreferences f = PreferenceStore.getPreferences(this.app.config.profile);
        this.overlay.setShowSlopes(f.getBoolean("app_pendientes", true));
        this.timeFormatter.setSeconds(false);
        this.wptAlarm = f.getBoolean("alarm_wptnav", true);
        this.routeAlarm = f.getBoolean("alarm_ruta", true);
        this.trackFlag = f.getBoolean("track_bandera", true);
        this.climbAlert = f.getBoolean("climb_alert", false);
        this.bearingTrueLabel.unit = this.app.config.angleUnit;
        this.bearingMagLabel.unit = this.bearingTrueLabel.unit;
        this.finenessFinalLabel.unit = this.app.config.altitudeUnit;
        this.finenessNextLabel.unit = this.finenessFinalLabel.unit;
        this.percentLabel.unit = " %";
        this.delayLabel.unit = " h:m";
        this.vmgLabel.unit = this.app.config.speedUnit;
        this.etaLabel.unit = " t";
        this.eteFinalLabel.unit = " h:m:s";
        this.etaFinalLabel.unit = " t";
        this.destDistanceLabel.unit = this.app.config.distanceUnit;
        this.escalatorAvgSlopeLabel.unit = this.app.config.slopeUnitLabel;
        this.escalatorCurrentSlopeLabel.unit = this.escalatorAvgSlopeLabel.unit;
        this.escalatorSegDistLabel.unit = this.app.config.distanceUnit;
        this.escalatorAltSlopeLabel.unit = this.finenessFinalLabel.unit;
        this.xteLabel.unit = this.app.config.distanceUnit;
        if (this.serviceListener != null) {
            this.serviceListener.loadPreferences();
        }
    }
    
    /**
     * The first argument is the marker id and the second the route id. Markers are searched first
     * in routes with that route id, then in the current route whatever its id; null is returned
     * when neither holds a match.
     */
    public MapOverlayItem findWaypoint(final long targetId, final long targetId2) {
        for (final Track track : (List<Track>) this.routes) {
            if (track.trackId == targetId2) {
                for (final MapOverlayItem mapOverlayItem : track.getMarkers()) {
                    if (mapOverlayItem.trackId == targetId) {
                        return mapOverlayItem;
                    }
                }
            }
        }
        if (this.currentRoute != null) {
            for (final MapOverlayItem mapOverlayItem2 : this.currentRoute.getMarkers()) {
                if (mapOverlayItem2.trackId == targetId) {
                    return mapOverlayItem2;
                }
            }
        }
        return null;
    }
    
    /**
     * Converts speed through the configured converter, which also writes the VMG field.
     */
    public final void updateSpeedValue() {
        if (!this.labelSet.isVisible(this.vmgLabel.key)) {
            return;
        }
        final double converted = this.app.config.speedConverter.convert(this.speed);
        this.app.config.speedConverter.fill(this.vmgLabel, converted);
        this.labelSet.update(this.vmgLabel);
    }
    
    public MapOverlayItem getDefaultWaypoint() {
        return this.defaultWaypoint;
    }
    
    /**
     * Always pushed, with no visibility check; it shows "---" with no target or the title cut to
     * ten characters.
     */
    public final void updateWaypointLabel() {
        final DataRegistry.DataField wptLabel = this.wptLabel;
        String s;
        if (this.currentWaypoint == null) {
            s = "---";
        }
        else {
            s = StringUtils.abbreviate(this.currentWaypoint.title, "\u2026", 10);
        }
        wptLabel.value = s;
        this.labelSet.update(wptLabel);
    }
    
    public List getWaypoints() {
        return this.visibleWaypoints;
    }
    
    /**
     * Adds each route's size to its marker count; an empty list gives 0.
     */
    public int countItems() {
        int n = 0;
        for (final Track track : (List<Track>) this.routes) {
            n += track.size() + track.getMarkers().size();
        }
        return n;
    }
    
    /**
     * During waypoint navigation the navigator just gets the new target. Otherwise every mode is
     * reset first and waypoint navigation starts on the current route, and it does not start when
     * the item is not among that route's markers.
     */
    public void navigateTo(final MapOverlayItem mapOverlayItem) {
        if (this.wptNav) {
            this.serviceListener.onTargetChanged(mapOverlayItem);
        }
        else {
            this.resetTracking();
            this.startWaypointNav(this.currentRoute, mapOverlayItem);
        }
    }
    
    public int getHeading() {
        return this.heading;
    }
    
    /**
     * Shows altitudeGain times distanceFactor with two decimals.
     */
    public final void updateXteLabel() {
        if (!this.labelSet.isVisible(this.xteLabel.key)) {
            return;
        }
        final double crossTrack = this.altitudeGain * this.app.config.distanceFactor;
        DisplayValues.setFormatted(this.xteLabel, crossTrack, "%,.2f");
        this.labelSet.update(this.xteLabel);
    }
    
    /**
     * After the loaded routes or their visibility were changed from outside: keeps the new state
     * and redraws.
     */
    public void applyChanges() {
        this.saveState();
        this.overlay.refreshWaypoints();
    }

    public void startOverlay() {
        this.overlay.start();
    }
    
    public long getElapsedTime() {
        return this.timeElapsed;
    }
    
    public void stopOverlay() {
        this.overlay.stop();
    }
    
    public Track getCurrentRoute() {
        return this.currentRoute;
    }
    
    /**
     * Turns the distance warning on in this object and in app.config, then tells the navigator if
     * there is one.
     */
    public void activateDistanceWarning() {
        this.distanceWarning = true;
        this.app.config.routeAlarm = true;
        if (this.serviceListener != null) {
            this.serviceListener.onAcquire();
        }
    }
    
    @Override
    public void persist() {
        this.app.mainExecutor.submit(() -> this.saveState());
    }
    
    /**
     * Linear search by track id; the first match wins and null means none.
     */
    public Track getRouteById(final long n) {
        for (final Track track : (List<Track>) this.routes) {
            if (track.trackId == n) {
                return track;
            }
        }
        return null;
    }
    
    /**
     * Turns the waypoint warning on in this object and in app.config, then tells the navigator if
     * there is one.
     */
    public void activateWaypointWarning() {
        this.waypointWarning = true;
        this.app.config.waypointAlarm = true;
        if (this.serviceListener != null) {
            this.serviceListener.enableAlarm();
        }
    }
    
    /**
     * Unloads one route. It refuses, returning false, when the route is the current one of a
     * running mode.
     */
    public final boolean dropRoute(final Track track) {
        if ((this.tracking || this.wptNav || this.geocaching) && this.currentRoute == track) {
            return false;
        }
        if (track instanceof NetworkLink) {
            NetworkLinkManager.getInstance().unregister((NetworkLink)track);
        }
        final ArrayList<Track> e = new ArrayList<Track>(this.routes);
        final boolean remove = e.remove(track);
        this.routes = e;
        // When the current route is removed, the last remaining route, the most recently activated
        // one, takes its place, or null when the list is empty.
        if (track == this.currentRoute) {
            if (!e.isEmpty()) {
                this.currentRoute = (Track) this.routes.get(this.routes.size() - 1);
            }
            else {
                this.currentRoute = null;
            }
            this.updateCurrentRoute();
        }
        // The route's markers leave the shown waypoints even when the route was not in the list;
        // the return value reports only the list removal.
        final ArrayList<MapOverlayItem> visibleWpts = new ArrayList<MapOverlayItem>(this.visibleWaypoints);
        visibleWpts.removeAll(track.getMarkers());
        this.visibleWaypoints = visibleWpts;
        return remove;
    }
    
    /**
     * Sets the target and geocaching flags, replaces the navigator with a WaypointAlarm started on
     * that target, and turns on the waypoint warning when enabled. It does not check whether
     * another mode is running.
     */
    public void startGeocaching(final MapOverlayItem currentWaypoint) {
        this.currentWaypoint = currentWaypoint;
        this.geocaching = true;
        this.app.config.geocachingActive = true;
        if (this.serviceListener != null) {
            this.serviceListener.stop();
        }
        (this.serviceListener = new WaypointAlarm()).start(null, this.currentWaypoint);
        if (this.wptAlarm) {
            this.activateWaypointWarning();
        }
        EventBus.post(new VisitorEvent(this.currentWaypoint));
        EventBus.post(new StateEvent(this));
        this.updateWaypointLabel();
        // Registration on the event bus is undone by resetTracking.
        BusRegistrar.register(this);
    }
    
    /**
     * Matches by identity against the current route's markers only; without a current route the
     * answer is false.
     */
    public boolean containsWaypoint(final MapOverlayItem mapOverlayItem) {
        if (this.currentRoute != null) {
            for (final MapOverlayItem item : this.currentRoute.getMarkers()) {
                if (mapOverlayItem == item) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Does nothing without a current route. It clears nearbyRoute, replaces the navigator with one
     * made for the route, and applies the warning preferences.
     */
    public void startTracking() {
        if (this.currentRoute == null) {
            return;
        }
        this.tracking = true;
        this.app.config.trackingActive = true;
        this.nearbyRoute = null;
        if (this.serviceListener != null) {
            this.serviceListener.stop();
        }
        (this.serviceListener = NavigatorFactory.forRoute(this.currentRoute)).start(this.currentRoute, null);
        if (this.wptAlarm) {
            this.activateWaypointWarning();
        }
        if (this.routeAlarm) {
            this.activateDistanceWarning();
        }
        // The subscription lets each NetworkLinkEvent run checkProximity; resetTracking removes it
        // through the same listener object.
        EventBus.subscribe(NetworkLinkEvent.TYPE, this.eventListener);
        EventBus.post(new TrackingChangedEvent());
        EventBus.post(new StateEvent(this));
        BusRegistrar.register(this);
    }
    
    /**
     * Also may trigger a segment announcement, since it goes through getCurrentSegment.
     */
    public boolean isOnSlope() {
        final SlopeSegment currentSegment = this.getCurrentSegment();
        return currentSegment != null && !currentSegment.skip;
    }
    
    /**
     * Starts only when no mode runs and the target is among the route's markers; otherwise nothing
     * changes.
     */
    public void startWaypointNav(final Track currentRoute, final MapOverlayItem currentWaypoint) {
        if (this.wptNav || this.tracking || this.geocaching) {
            return;
        }
        final List u = currentRoute.getMarkers();
        if (!u.contains(currentWaypoint)) {
            return;
        }
        // Elevation of the route's final marker, not of the chosen target.
        this.lastWaypointElevation = ((MapOverlayItem) u.get(u.size() - 1)).altitude;
        this.wptNav = true;
        this.app.config.wptNavActive = true;
        this.currentWaypoint = currentWaypoint;
        // wptNav is already true here, so activateRoute leaves currentRoute as it is and only
        // reorders the list.
        this.activateRoute(currentRoute);
        if (this.serviceListener != null) {
            this.serviceListener.stop();
        }
        (this.serviceListener = NavigatorFactory.forWaypoints(currentRoute)).start(currentRoute, this.currentWaypoint);
        EventBus.post(new VisitorEvent(this.currentWaypoint));
        if (this.wptAlarm) {
            this.activateWaypointWarning();
        }
        EventBus.post(new StateEvent(this));
        this.updateWaypointLabel();
        BusRegistrar.register(this);
    }
    
    /**
     * Reports the overlay's enabled state.
     */
    public boolean isOverlayActive() {
        return this.overlay.isEnabled();
    }

    @Override
    public boolean areWaypointsHidden() {
        return this.overlay.waypointsHidden;
    }
    
    public boolean containsRoute(final Track track) {
        return this.routes.contains(track);
    }
    
    /**
     * Turns the distance warning off in this object and in app.config, then tells the navigator if
     * there is one.
     */
    public void deactivateDistanceWarning() {
        this.distanceWarning = false;
        this.app.config.routeAlarm = false;
        if (this.serviceListener != null) {
            this.serviceListener.onRelease();
        }
    }
    
    @Override
    public void onLinkUpdated(final NetworkLink networkLink) {
        this.overlay.refreshWaypoints();
        this.overlay.rebuildPathAsync(null, -1);
    }
    
    public boolean hasRoute() {
        return this.currentRoute != null;
    }
    
    /**
     * Turns the waypoint warning off in this object and in app.config, then tells the navigator if
     * there is one.
     */
    public void deactivateWaypointWarning() {
        this.waypointWarning = false;
        this.app.config.waypointAlarm = false;
        if (this.serviceListener != null) {
            this.serviceListener.disableAlarm();
        }
    }
    
    @Override
    public synchronized void restore(final boolean clear) {
        if (clear) {
            StateStore.remove("ESTADO_RutaTracker");
            return;
        }
        this.loadPreferences();
        final Bundle saved = StateStore.load("ESTADO_RutaTracker", null);
        if (saved != null) {
            final List savedRoutes = RouteStateSerializer.read(saved);
            if (!savedRoutes.isEmpty()) {
                final boolean savedTracking = saved.getBoolean("tracking", false);
                final boolean savedWptNav = saved.getBoolean("wptNav", false);
                final int savedWptIndex = saved.getInt("currWptNav", -1);
                final boolean savedDistanceWarning = saved.getBoolean("avisadorAlejamiento", false);
                final boolean savedWaypointWarning = saved.getBoolean("avisadorWpt", false);
                final boolean savedGeocaching = saved.getBoolean("geocaching", false);
                // The state stays STARTING until resumeFromState finishes and sets it to PAUSED.
                this.serviceState = ServiceState.ServiceStateValue.STARTING;
                this.app.runOnMainThread(() -> this.resumeFromState(savedRoutes, savedTracking, savedWptNav, savedWptIndex, savedGeocaching, savedDistanceWarning, savedWaypointWarning));
            }
            else {
                ControllerRegistry.onReady(this);
                this.serviceState = ServiceState.ServiceStateValue.PAUSED;
            }
        }
        else {
            ControllerRegistry.onReady(this);
            this.serviceState = ServiceState.ServiceStateValue.PAUSED;
        }
    }
    
    /**
     * Bus handler for NetworkLinkEvent; the event itself is not read.
     */
    public final void onEventLocation(final NetworkLinkEvent networkLinkEvent) {
        this.checkProximity();
    }
    
    /**
     * Ends any mode. It stops the navigator, zeroes every progress value, sets waypointIndex to
     * -1, turns off both warnings, clears all fields, drops the event subscription and posts
     * change events. Loaded routes and currentRoute are kept.
     */
    public void resetTracking() {
        if (this.serviceListener != null) {
            this.serviceListener.stop();
        }
        this.nearbyRoute = null;
        this.geocaching = false;
        final AppConfig config = this.app.config;
        config.trackingActive = false;
        config.wptNavActive = false;
        config.geocachingActive = false;
        this.tracking = false;
        this.wptNav = false;
        this.altitude = 0.0f;
        this.routeDistanceDone = 0.0;
        this.currentSegment = null;
        this.nextSegment = null;
        this.distanceTravelled = 0.0;
        this.timeElapsed = 0L;
        this.startDistance = 0.0;
        this.averageSpeed = 0.0;
        this.timeRemaining = 0L;
        this.heading = 0;
        this.delay = 0L;
        this.altitudeGain = 0.0;
        this.speed = 0.0;
        this.percentComplete = 0.0;
        this.waypointIndex = -1;
        this.currentWaypoint = null;
        // These calls reach the navigator that was just stopped, because the reference is kept.
        this.deactivateDistanceWarning();
        this.deactivateWaypointWarning();
        this.resetLabels();
        EventBus.unsubscribe(NetworkLinkEvent.TYPE, this.eventListener);
        EventBus.post(new TrackingChangedEvent());
        EventBus.post(new StateEvent(this));
        BusRegistrar.unregister(this);
    }
    
    /**
     * Writes routes and mode flags under the keys that restore reads back. With no current route,
     * the stored entry is removed and an empty bundle is saved under the same key.
     */
    public final synchronized void saveState() {
        final Bundle bundle = new Bundle();
        if (this.currentRoute != null) {
            RouteStateSerializer.write(bundle, this.currentRoute, this.routes);
            bundle.putBoolean("tracking", this.tracking);
            bundle.putBoolean("wptNav", this.wptNav);
            bundle.putInt("currWptNav", this.waypointIndex);
            bundle.putBoolean("geocaching", this.geocaching);
            bundle.putBoolean("avisadorAlejamiento", this.distanceWarning);
            bundle.putBoolean("avisadorWpt", this.waypointWarning);
        }
        else {
            StateStore.remove("ESTADO_RutaTracker");
        }
        StateStore.save(bundle, "ESTADO_RutaTracker");
    }
    
    /**
     * Passes the logged track's duration to the navigator only while tracking is active and track
     * logging is on.
     */
    public void updateAltitudeProfile() {
        if (this.serviceListener == null) {
            return;
        }
        if (!this.app.config.trackingActive || !this.app.config.trackLogging) {
            return;
        }
        this.serviceListener.onTimeTick(TrackLogger.getInstance().getCurrentTrack().duration);
    }
    
    public List getRoutes() {
        return this.routes;
    }
    
    /**
     * Runs on the main thread after a reload. The old route is removed even when the load returned
     * null, and the reloaded one is activated only when present.
     */
    public final void finishRouteSelection(final Track oldTrack, final Track newTrack) {
        this.removeRoute(oldTrack);
        if (newTrack != null) {
            this.activateRoute(newTrack);
        }
        this.app.progressNotifier.post(new AppEvent(0));
    }
    
    /**
     * The first route that accepts the item through replaceMarker wins. In the shown list, the
     * first marker with the same trackId is dropped and the new item appended. False means no
     * route accepted it.
     */
    public boolean markWaypointReached(final MapOverlayItem mapOverlayItem) {
        final Iterator iterator = this.routes.iterator();
        while (iterator.hasNext()) {
            if (((Track) iterator.next()).replaceMarker(mapOverlayItem)) {
                final List visibleWpts = new ArrayList(this.visibleWaypoints);
                final Iterator iterator2 = visibleWpts.iterator();
                while (iterator2.hasNext()) {
                    if (((MapOverlayItem) iterator2.next()).trackId == mapOverlayItem.trackId) {
                        iterator2.remove();
                        break;
                    }
                }
                visibleWpts.add(mapOverlayItem);
                this.visibleWaypoints = visibleWpts;
                this.overlay.refreshWaypoints();
                this.overlay.rebuildPathAsync(null, -1);
                return true;
            }
        }
        return false;
    }
    
    public boolean isOverlayReady() {
        return this.overlay.isReady();
    }
    
    /**
     * The database load runs on the calling thread, which is mainExecutor when called from
     * selectRouteById; the swap is posted back to the main thread.
     */
    public final void loadRoute(final long n, final Track track) {
        final Track loadTrack = TrackDbHelper.loadTrack(n, true, true, true);
        this.app.runOnMainThread(() -> this.finishRouteSelection(track, loadTrack));
    }
    
    /**
     * Replays saved modes. Tracking wins over wptNav, which wins over geocaching. savedWptIndex
     * is the saved waypoint index and is used only when it lies in [0, size). The last two flags restore
     * the distance and waypoint warnings only if tracking or wptNav ended up active. Geocaching
     * alone therefore ends with both warnings off, even the one startGeocaching turned on.
     */
    public final void resumeFromState(final List savedRoutes, final boolean resumeTracking, final boolean resumeWptNav, final int savedWptIndex, final boolean resumeGeocaching, final boolean distanceWarningOn, final boolean waypointWarningOn) {
        // Routes are loaded first so a newly added saved route becomes currentRoute before any
        // mode starts on it.
        this.addRoutes(savedRoutes);
        if (resumeTracking) {
            this.startTracking();
        }
        else if (resumeWptNav) {
            if (savedWptIndex >= 0 && savedWptIndex < this.currentRoute.getMarkers().size()) {
                this.startWaypointNav(this.currentRoute, this.currentRoute.getMarkers().get(savedWptIndex));
            }
        }
        else if (resumeGeocaching && savedWptIndex >= 0 && savedWptIndex < this.currentRoute.getMarkers().size()) {
            this.startGeocaching(this.currentRoute.getMarkers().get(savedWptIndex));
        }
        if (!this.tracking && !this.wptNav) {
            this.deactivateDistanceWarning();
        }
        else if (distanceWarningOn) {
            this.activateDistanceWarning();
        }
        else {
            this.deactivateDistanceWarning();
        }
        if (!this.tracking && !this.wptNav) {
            this.deactivateWaypointWarning();
        }
        else if (waypointWarningOn) {
            this.activateWaypointWarning();
        }
        else {
            this.deactivateWaypointWarning();
        }
        ControllerRegistry.onReady(this);
        this.serviceState = ServiceState.ServiceStateValue.PAUSED;
        Aplicacion.instance.progressNotifier.post(new StateEvent(this));
    }
    
    @Override
    public ServiceState.LoggerType getLoggerType() {
        return ServiceState.LoggerType.RUTATRACKER;
    }
    
    public boolean hasRoutes() {
        return !this.routes.isEmpty();
    }
    
    public void pauseNav() {
        if (this.wptNav) {
            this.serviceListener.onPause();
        }
        this.updateWaypointLabel();
    }
    
    /**
     * Geocaching callback; it stores distance, time and heading and refreshes only the fields that
     * depend on them.
     */
    public void onGeocachingUpdate(final double distanceTravelled, final long timeElapsed, final int heading) {
        if (!this.geocaching) {
            return;
        }
        this.distanceTravelled = distanceTravelled;
        this.timeElapsed = timeElapsed;
        this.heading = heading;
        this.updateDistanceLabel();
        this.updateBearingLabels();
        this.updateTimeLabel();
        this.updateTimeLabelsInternal();
        this.updateFinenessLabel();
        this.updateSpeedLabel();
    }
    
    /**
     * Tracking callback. The percentage is the remaining share of the route length, clamped to 0 once
     * distanceTravelled exceeds it. For example, 10000 and 2500 give 75, and routeDistanceDone
     * becomes 10000 × 75 / 100 = 7500. It is updated only while tracking is set, so callbacks
     * after resetTracking leave the cleared labels alone.
     */
    public void onNavUpdate(final Track track, final double lat, final double lon, final double distanceTravelled, final double startDistance, final long delay, final long timeElapsed, final float altitude, final double altitudeGain) {
        if (!this.tracking) {
            return;
        }
        final double length = track.length;
        // A route shorter than distanceTravelled gives 0, and routeDistanceDone then becomes 0 as
        // well.
        final double n = (length < distanceTravelled) ? 0.0 : ((length - distanceTravelled) * 100.0 / length);
        // Remembered for checkProximity, which searches from this track.
        this.nearbyRoute = track;
        this.altitudeGain = altitudeGain;
        this.defaultWaypoint.lat = lat;
        this.defaultWaypoint.lon = lon;
        this.distanceTravelled = distanceTravelled;
        this.routeDistanceDone = length * n / 100.0;
        this.altitude = altitude;
        this.percentComplete = n;
        this.delay = delay;
        this.timeElapsed = timeElapsed;
        this.startDistance = startDistance;
        final CoefficientProvider coefficients = this.overlay.getCoefficients();
        if (coefficients != null) {
            this.defaultWaypoint.updateBounds(coefficients, new int[2]);
        }
        this.updatePercentLabel();
        this.updateSlopeLabels(altitude);
        this.updateElapsedLabel();
        this.updateDistanceLabel();
        this.updateBearingLabels();
        this.updateTimeLabel();
        this.updateTimeLabelsInternal();
        this.updateXteLabel();
    }
    
    /**
     * Holds the single tracker; the static initializer runs on first use of Holder, and the class
     * is abstract so it is never instantiated itself.
     */
    public abstract static class Holder
    {
        public static final RouteTracker INSTANCE;
        
        public static RouteTracker get() {
            return INSTANCE;
        }
        
        static {
            INSTANCE = new RouteTracker();
        }
    }
}
