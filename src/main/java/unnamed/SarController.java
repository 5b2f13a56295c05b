/*
 * Runs a search-and-rescue session on the map. onStart or resumeSession loads the search and
 * session off the main thread through SearchRepository, binds SearchingService and starts a
 * two-minute timer whose refreshSearch pulls server updates through SarWebApi. Results come back
 * on the main thread, where rebuildTrackLists builds the lists the trackList overlay draws and, in
 * team mode, collects tagged exclusion and geofence areas that a throttled location listener
 * checks. In team mode the recorded track is offered for upload on each refresh and on stop, and
 * failed uploads are queued in shared preferences for resumePendingSyncs. Session ids are saved
 * under one key by saveState through scheduleRefresh, and app.config.sarActive lets the
 * main-thread callbacks drop loaded data that arrives after stopSearch.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.IBinder;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.SearchingService;
import com.obdera.oruxmaps.sar.modelo.SarItem;
import com.obdera.oruxmaps.sar.modelo.SarSearch;
import com.obdera.oruxmaps.sar.modelo.SarSession;
import com.obdera.oruxmaps.sar.modelo.SarTarget;
import com.obdera.oruxmaps.sar.modelo.SarTeamSession;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance is shared through SarControllerHolder; its public fields are written from the main
 * thread, the executor and the refresh timer thread.
 */
public class SarController extends AbstractTrackController implements OverlayStores.OverlayStore {
    /**
     * Set together from the two-element array built by loadSearchItems or by applyUpdatedSearch,
     * and cleared by resetState; null means no search is loaded.
     */
    public SarSession session;
    public SarSearch search;
    public Timer refreshTimer;
    /**
     * In team mode the user works as a member of the search, so areas, location checks and track
     * upload are active; otherwise the session's team tracks are fetched and drawn as well.
     */
    public boolean asTeamSession;
    /**
     * geofenceAlarmed silences the alert sound and geofenceNotified silences the posted events; in
     * this class they become true only through setExclusionAlerted and setGeofenceNotified, and a
     * location check with no breach clears both.
     */
    public boolean geofenceAlarmed;
    public boolean geofenceNotified;
    public SearchingService searchingService;
    /**
     * Wall-clock time in ms of the last geofence check, used to run checks at most once every five
     * seconds.
     */
    public long lastLocationTime;
    /**
     * True while there are exclusion or geofence areas to check; registerGeofenceListener also
     * reads it to tell whether the location listener is already added.
     */
    public boolean hasGeofences;

    /**
     * Closed segments that must not be entered, where an alert fires when the location is inside
     * one, and below them segments that must not be left, where an alert fires when it is outside
     * one; both are cleared by rebuildTrackLists(true) and resetState.
     */
    public final List exclusionTracks = new ArrayList();
    public final List geofenceTracks = new ArrayList();
    /**
     * Track groups of every drawn track; rebuildTrackLists and resetState replace the list instead
     * of changing it, so a caller keeping the list from getTrackGroups keeps the old contents.
     */
    public List teamItems = new ArrayList();

    /**
     * Expects args[0] to be the SarSession to join and an optional args[1] Boolean for team mode.
     * args[1] is read first so that the background load and applySearchItems see the right mode.
     * Without a session only an error toast is shown, and nothing is bound or scheduled.
     */
    @Override
    public void onStart(Object... args) {
        super.onStart(args);
        if (args.length > 1) {
            asTeamSession = (boolean) args[1];
        }
        if (args.length >= 1 && args[0] instanceof SarSession) {
            String search = ((SarSession) args[0]).idSearch;
            String session = ((SarSession) args[0]).getId();
            loadSearchInBackground(search, session);
            trackList.setDrawing(true);
            app.config.sarActive = true;
            Intent iService = new Intent(app, SearchingService.class);
            // Binding completes later in serviceConnection, which releases the service again if
            // the search was stopped in between.
            Aplicacion.instance.bindService(iService, serviceConnection, Context.BIND_AUTO_CREATE);
            startRefreshTimer();
            // Saves the session ids so that restoreState can resume this search later.
            scheduleRefresh();
        } else {
            app.showToastMessage(app.getString(R.string.error) + ": " + 6945, 0, 3);
        }
    }

    /**
     * Holds the single shared instance, created when the holder class is first used.
     */
    public abstract static class SarControllerHolder {
        public static final SarController INSTANCE = new SarController();

        public static SarController getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Sessions are the same when their ids match; s2's id must be non-null.
     */
    public static boolean isSameSession(final SarSession s1, final SarSession s2){
        return s2.getId().equals(s1.getId());
    }

    /**
     * Pending means not found yet: a found date of 0 means never found, and a date in the future
     * doesn't count yet, so a found date one hour ahead of now still counts as pending.
     */
    public static boolean isTargetPending(final SarTarget target){
        return target.getFoundDate() == 0 || target.getFoundDate() > System.currentTimeMillis();
    }

    /**
     * Both helpers test whether the area is a segment of the given track by comparing the area's
     * owning overlay by identity.
     */
    public static boolean isAreaOfTrack(final Track track, final PolylineShape area){
        return area.overlay == track;
    }

    public static boolean isGeofenceOfTrack(final Track track, final PolylineShape area){
        return area.overlay == track;
    }
    
    /**
     * Map overlay backed by this controller as its store; setDrawing switches it on when a session
     * starts and off in stopSearch.
     */
    public final WaypointPathOverlay trackList = new WaypointPathOverlay(this) {
        @Override
        public void collectVisible(List dest, MapContext.OverlayListener host) {
            // Only the items appended by the super call, indexes prevCount up to count, are
            // touched. Example: dest holds 3 items and super adds 2, so indexes 3 and 4 are
            // checked and any not typed SARTEAM become NONE.
            int prevCount = dest.size();
            super.collectVisible(dest, host);
            int count = dest.size();
            if (count > prevCount) {
                // Only SAR team items keep their type
                for (int i = prevCount; i < count; i++) {
                    MapOverlayItem item = (MapOverlayItem) dest.get(i);
                    if (item.type != MapOverlayItem.ItemType.SARTEAM) {
                        item.type = MapOverlayItem.ItemType.NONE;
                    }
                }
            }
        }
    };

    /**
     * Session and mode are copied before submitting, so the executor saves the values current at
     * the call even if stopSearch resets the fields before the task runs.
     */
    @Override
    public void scheduleRefresh(){
        final SarSession localSession = session;
        final boolean localAsTeam = asTeamSession;
        app.mainExecutor.submit(() -> {
            saveState(localSession, localAsTeam);
        });
    }

    public static SarController getInstance(){
        return SarControllerHolder.getInstance();
    }

    public SarController() {
    }

    /**
     * Cancels any earlier timer first so only one refresh schedule runs; the first refresh comes
     * 120000 ms after the start and then every 120000 ms, on the timer's own thread.
     */
    private void startRefreshTimer() {
        cancelRefreshTimer();
        refreshTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                refreshSearch();
            }
        };

        refreshTimer.schedule(timerTask, 2 * 60 * 1000, 2 * 60 * 1000);
    }

    private boolean hasAreas(){
        return !(exclusionTracks.isEmpty() && geofenceTracks.isEmpty());
    }

    /**
     * Both lists are checked in the same call, so one location can raise both an exclusion and a
     * geofence alert, and only the first breached area of each list matters. With no breach both
     * flags are cleared, so the next breach sounds and posts again.
     */
    private void checkGeofences(final Location location) {
        if (!hasGeofences) {
            geofenceAlarmed = false;
            geofenceNotified = false;
            return;
        }
        final double lat = location.getLatitude();
        final double lon = location.getLongitude();
        boolean alerted = false;
        for (final PolylineShape area : (List<PolylineShape>) exclusionTracks) {
            if (area.containsPoint(lat, lon)) {
                alertExclusion();
                alerted = true;
                break;
            }
        }
        for (final PolylineShape area : (List<PolylineShape>) geofenceTracks) {
            if (!area.containsPoint(lat, lon)) {
                alertGeofence();
                alerted = true;
                break;
            }
        }
        if (!alerted) {
            geofenceNotified = false;
            geofenceAlarmed = false;
        }
    }

    /**
     * Until geofenceAlarmed is set the sound plays on every check, and a configured sound replaces
     * the built-in alert; the UpdateEvent and INEXCLUSION event are posted on every such check
     * until geofenceNotified is set too.
     */
    private void alertExclusion(){
        if (!geofenceAlarmed) {
            final String sound = app.config.exclusionAlertSound;
            if (sound == null) {
                AlertUtils.playAlert(2);
            } else {
                AlertUtils.playSound(sound);
            }
            if (!geofenceNotified) {
                Aplicacion.instance.progressNotifier.post(new UpdateEvent());
                Aplicacion.instance.progressNotifier.post(new GeofenceEvent(GeofenceEvent.GeofenceEventType.INEXCLUSION));
            }
        }
    }

    /**
     * Same rules as alertExclusion, with the geofence sound and an OUTGEOFENCE event.
     */
    private void alertGeofence(){
        if (!geofenceAlarmed) {
            final String sound = app.config.geofenceAlertSound;
            if (sound == null) {
                AlertUtils.playAlert(3);
            } else {
                AlertUtils.playSound(sound);
            }
            if (!geofenceNotified) {
                Aplicacion.instance.progressNotifier.post(new UpdateEvent());
                Aplicacion.instance.progressNotifier.post(new GeofenceEvent(GeofenceEvent.GeofenceEventType.OUTGEOFENCE));
            }
        }
    }

    /**
     * Throttles location updates: after a check at t=0 s an update at t=3 s is ignored and one at
     * t=6 s is checked; lastLocationTime moves only when a check runs.
     */
    public final LocationListener2 locationListener = new LocationListener2() {
        @Override
        public void onLocationEvent(LocationEvent event) {
            final long now = System.currentTimeMillis();
            if (now - lastLocationTime > 5 * 1000L) {
                checkGeofences(event.location);
                lastLocationTime = now;
            }
        }
    };

    /**
     * Adds the location listener only when no areas were known before, so repeated calls don't add
     * it again, then recounts hasGeofences from the lists; callers add their area before calling
     * so the recount sees it.
     */
    private void registerGeofenceListener(){
        if (!hasGeofences)
            eventBus.addListener(LocationEvent.UPDATE, locationListener);
        hasGeofences = hasAreas();
    }

    /**
     * Called after areas are removed: when both lists are empty the listener is removed and the
     * alert flags are reset.
     */
    private void updateGeofenceState(){
        hasGeofences = hasAreas();
        if (!hasGeofences) {
            eventBus.removeListener(LocationEvent.UPDATE, locationListener);
            geofenceAlarmed = false;
            geofenceNotified = false;
        }
    }

    /**
     * Runs loadSearch on the executor, which hands its result to applySearchItems on the main
     * thread.
     */
    public final void loadSearchInBackground(final String uuiSearch, final String uuidSession){
        Aplicacion.instance.mainExecutor.submit(() -> {
            loadSearch(uuiSearch, uuidSession);
        });
    }

    /**
     * asTeamSession is read when the task runs, not when it was submitted.
     */
    public final void loadSearch(final String uuiSearch, final String uuidSession){
        final SarItem[] lResult = loadSearchItems(uuiSearch, uuidSession, asTeamSession);
        Aplicacion.instance.runOnMainThread(() -> applySearchItems(lResult));
    }

    /**
     * Returns [search, session] on success, or null when either can't be loaded; the session is
     * looked up only when the search exists. In team mode the account user is passed to the
     * repository, otherwise null.
     */
    public final SarItem[] loadSearchItems(final String uuiSearch, final String uuidSession, final boolean asTeam){
        String user = null;
        if (asTeam)
            user = app.getAccount().user;
        final SarSearch lSearch = SearchRepository.loadSearch(uuiSearch, false, user);
        final SarSession lSession = lSearch == null ? null : SearchRepository.loadSearchSession(uuidSession, true, user);
        return lSession != null ? new SarItem[]{lSearch, lSession} : null;
    }

    /**
     * Only a team session is stopped here; a search joined outside team mode keeps running.
     */
    public void stopIfSearching() {
        if (asTeamSession) {
            // Also stop the team session
            app.showMessage(R.string.also_search_stoped, 1, 2);
            stopSearch();
        }
    }

    /**
     * Drops the result when the search was stopped while loading. A null result shows an error and
     * stops the search; otherwise the items are unpacked in loadSearchItems' order, index 0 the
     * search and index 1 the session.
     */
    public final void applySearchItems(final SarItem[] items){
        if  (!app.config.sarActive)
            return;
        if (items == null) {
            Aplicacion.instance.showMessage(R.string.error, 0, 3);
            stopSearch();
        } else {
            session = (SarSession) items[1];
            search = (SarSearch) items[0];
            if (asTeamSession)
                eventBus.addListener(LocationEvent.UPDATE, locationListener);

            // true also rebuilds the session's own tracks and re-reads the tagged areas.
            rebuildTrackLists(true);
        }

    }

    /**
     * False outside team mode; otherwise reports whether the track owns one of the exclusion
     * areas.
     */
    @Override
    public boolean isItemVisible(Track item){
        if (!asTeamSession) {
            return false;
        }
        for (PolylineShape area : (List<PolylineShape>) exclusionTracks) {
            if (area.overlay == item)
                return true;
        }
        return false;
    }

    /**
     * False outside team mode; otherwise reports whether the track owns one of the geofence areas.
     */
    @Override
    public boolean containsItem(Track item){
        if (!asTeamSession) {
            return false;
        }
        for (PolylineShape area : (List<PolylineShape>) geofenceTracks) {
            if (area.overlay == item)
                return true;
        }
        return false;
    }


    /**
     * In team mode makes one segment an exclusion area, but only if its track is drawn and the
     * segment isn't listed yet; registering afterwards makes sure the location listener runs.
     */
    @Override
    public void focusTrack(final PolylineShape item) {
        if (!asTeamSession)
            return;
        if (!teamTracks.contains(item.overlay))
            return;
        if (exclusionTracks.contains(item))
            return;
        exclusionTracks.add(item);
        registerGeofenceListener();
    }

    /**
     * Empties the overlay and redraws it; refresh does the same.
     */
    @Override
    public void clearSelection() {
        trackList.clearItems();
        trackList.updateForMap(null, -1);
    }

    /**
     * Like focusTrack, but adds the segment to the geofence areas, so leaving it raises an alert.
     */
    @Override
    public void hideTrack(final PolylineShape item) {
        if (!asTeamSession)
            return;
        if (!teamTracks.contains(item.overlay))
            return;
        if (geofenceTracks.contains(item))
            return;
        geofenceTracks.add(item);
        registerGeofenceListener();
    }

    /**
     * Removes one geofence area, then drops the location listener if no areas remain.
     */
    @Override
    public void addPending(final PolylineShape item) {
        if (!asTeamSession)
            return;
        geofenceTracks.remove(item);
        updateGeofenceState();
    }

    /**
     * Removes every geofence area that belongs to the track.
     */
    @Override
    public void updateItem(final Track item) {
        if (!asTeamSession)
            return;
        geofenceTracks.removeIf(x -> isGeofenceOfTrack(item, (PolylineShape) x));
        hasGeofences = hasAreas();
        updateGeofenceState();
    }

    /**
     * Removes one exclusion area, then drops the listener if no areas remain.
     */
    @Override
    public void updateTrack(final PolylineShape item) {
        if (!asTeamSession)
            return;
        exclusionTracks.remove(item);
        updateGeofenceState();
    }

    /**
     * Adds every closed segment of a drawn track as a geofence area, skipping ones already listed;
     * open segments are never added.
     */
    @Override
    public void removeItem(final Track item) {
        if (!asTeamSession)
            return;
        if (!teamTracks.contains(item))
            return;
        for (PolylineShape area : item.getSegments()) {
            if (area.closed && !geofenceTracks.contains(area))
                geofenceTracks.add(area);
        }
        registerGeofenceListener();
    }

    /**
     * Adds every closed segment of a drawn track as an exclusion area, skipping duplicates.
     */
    @Override
    public void addItem(final Track item) {
        if (!asTeamSession)
            return;
        if (!teamTracks.contains(item))
            return;
        for (PolylineShape area : item.getSegments()) {
            if (area.closed && !exclusionTracks.contains(area))
                exclusionTracks.add(area);
        }
        registerGeofenceListener();
    }

    /**
     * Removes every exclusion area that belongs to the track.
     */
    @Override
    public void selectItem(final Track item) {
        if (!asTeamSession)
            return;
        exclusionTracks.removeIf(x -> isAreaOfTrack(item, (PolylineShape) x));
        updateGeofenceState();
    }

    @Override
    public boolean isAreaActive(final PolylineShape item) {
        return asTeamSession && geofenceTracks.contains(item);
    }

    /**
     * Markers of all drawn tracks, as collected by rebuildTrackLists.
     */
    @Override
    public List getItems() {
        return teamPaths;
    }

    @Override
    public List getTrackGroups() {
        return teamItems;
    }

    @Override
    public List getTracks() {
        return teamTracks;
    }

    /**
     * True when any track is drawn, in either mode.
     */
    @Override
    public boolean hasAreasOrTeam() {
        return !teamTracks.isEmpty();
    }

    @Override
    public MapContext getMapContext() {
        return trackList;
    }

    @Override
    public void refresh() {
        trackList.clearItems();
        trackList.updateForMap(null, -1);
    }

    /**
     * true discards the saved entry; false reads it and, when saved as active, reloads preferences
     * and resumes on the main thread with the saved ids, mode and upload mark.
     */
    @Override
    public void restoreState(boolean remove) {
        if (remove) {
            stateStore.remove("ESTADO_SarService");
        } else {
            final BaseBundle savedInstanceState = stateStore.get("ESTADO_SarService", null);
            if (savedInstanceState != null && savedInstanceState.getBoolean("activo", false)) {
                final String uuidSession = savedInstanceState.getString("uuidSession");
                final String uuiSearch = savedInstanceState.getString("uuidSearch");
                final boolean asTeamSession = savedInstanceState.getBoolean("asTeamSession", false);
                final long lastTrackPointSent = savedInstanceState.getLong("lastTrackPointSent", 0L);
                loadPreferences();
                app.runOnMainThread(() -> resumeSession(uuidSession, uuiSearch, asTeamSession, lastTrackPointSent));
            }
        }
    }

    /**
     * Registers the controller in every case, but restarts timer, loading and service only when
     * both ids are present, and then sets the state to PAUSED rather than started; the StateEvent
     * tells listeners the state changed.
     */
    public final void resumeSession(final String uuidSession, final String uuiSearch,
                               final boolean asTeam, final long lastPoint){
        controllerRegistry.register(this);
        if (uuiSearch != null && uuidSession != null) {
            startRefreshTimer();
            app.config.sarActive = true;
            asTeamSession = asTeam;
            lastTrackPointSent = lastPoint;
            loadSearchInBackground(uuiSearch, uuidSession);
            Intent iService = new Intent(app, SearchingService.class);
            Aplicacion.instance.bindService(iService, serviceConnection, Context.BIND_AUTO_CREATE);
            state = ServiceStateValue.PAUSED;
            trackList.setDrawing(true);
        }
        scheduleRefresh();
        Aplicacion.instance.progressNotifier.post(new StateEvent(this));
    }

    /**
     * Synchronized so executor tasks write the store one at a time. An entry is kept only while
     * the controller is past CREATED and has a session, so "activo" is always true when written;
     * otherwise the entry is removed.
     */
    public final void saveState(final SarSession session, final boolean asTeam) {
        synchronized (this) {
            if (state != ServiceStateValue.CREATED && session != null) {
                final Bundle b = new Bundle();
                b.putBoolean("activo", state != ServiceStateValue.CREATED);
                b.putString("uuidSearch", session.idSearch);
                b.putString("uuidSession", session.getId());
                b.putBoolean("asTeamSession", asTeam);
                b.putLong("lastTrackPointSent", lastTrackPointSent);
                stateStore.put(b, "ESTADO_SarService");
            } else {
                stateStore.remove("ESTADO_SarService");
            }
        }
    }

    @Override
    public void loadPreferences() {

    }

    /**
     * Time in ms of the newest point the server accepted; uploadTrack does nothing unless the
     * track's last point is newer, and onTrackSynced advances it.
     */
    public long lastTrackPointSent;

    /**
     * Order matters: the current track and session are captured before logging stops and before
     * resetState clears the session and mode, so the export task still has both. Unbinding happens
     * only once the service was delivered; a pending bind is released in onServiceConnected. The
     * final scheduleRefresh sees a null session and removes the saved entry.
     */
    @Override
    public void stopSearch(){
        super.stopSearch();
        app.config.sarActive = false;
        eventBus.removeListener(LocationEvent.UPDATE, locationListener);
        if (asTeamSession) {
            if (session != null) {
                final Track track = TrackLogger.getInstance().getCurrentTrack();
                final SarSession lSession = session;
                if (app.config.trackLogging) {
                    // Stop recording the current track
                    TrackLogger.getInstance().stopLogging(1, null, true);
                }
                app.mainExecutor.execute(() -> exportTrack(lSession, track));
            }
        }
        resetState();
        if (searchingService != null) {
            Aplicacion.instance.unbindService(serviceConnection);
            searchingService = null;
        }
        trackList.setDrawing(false);
        cancelRefreshTimer();
        Aplicacion.instance.progressNotifier.post(new StateEvent(this));
        scheduleRefresh();
    }

    /**
     * lastTrackPointSent is read when the export task runs on the executor, not at stop time.
     */
    public final void exportTrack(final SarSession lSession, final Track track){

        if (lSession != null) {
            uploadTrack(lSession.idSearch, lSession.getId(), lastTrackPointSent, track);
        }
    }

    /**
     * The list fields get new lists instead of being cleared, so lists already handed out by
     * getTracks and the other getters keep their contents.
     */
    public final void resetState(){

        search = null;
        session = null;
        geofenceAlarmed = false;
        geofenceNotified = false;
        asTeamSession = false;
        hasGeofences = false;
        exclusionTracks.clear();
        geofenceTracks.clear();

        teamItems = new ArrayList();
        teamTracks = new ArrayList();
        teamPaths = new ArrayList();
        sessionItems = new ArrayList();
        sessionTracks = new ArrayList();
        sessionPaths = new ArrayList();
    }

    /**
     * The field keeps the cancelled timer; startRefreshTimer always creates a new one, since a
     * cancelled Timer can't schedule again.
     */
    public final void cancelRefreshTimer(){
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }
    }

    /**
     * The bound service is kept so showNotification can post through it.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            SearchingService.SearchingBinder binder = (SearchingService.SearchingBinder) service;
            searchingService = binder.getService();
            // Searching already stopped: release the service
            if (!app.config.sarActive){
                Aplicacion.instance.unbindService(this);
                searchingService.stopSelf();
                searchingService = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            searchingService = null;
        }
    };

    @Override
    public LoggerType getLayerType() {
        return LoggerType.SAR;
    }

    @Override
    public boolean isReady() {
        return asTeamSession;
    }

    /**
     * Both only change the state and save it; the saved entry needs a state other than CREATED.
     */
    @Override
    public void pauseDrawing() {
        state = ServiceStateValue.PAUSED;
        scheduleRefresh();
    }

    @Override
    public void resumeDrawing() {
        state = ServiceStateValue.STARTED;
        scheduleRefresh();
    }

    @Override
    public boolean isLoading(final List items) {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    /**
     * Stopping the controller always ends the search as well.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopSearch();
    }

    /* OverlayHost members under the names of the service base */

    @Override
    public void addTrack(PolylineShape item) {
        // These overrides map the host's names onto the area methods above: addTrack removes a
        // geofence area, and removeTrack only reports whether the area is active without removing
        // it.
        addPending(item);
    }

    @Override
    public boolean removeTrack(PolylineShape item) {
        return isAreaActive(item);
    }

    @Override
    public List getOverlays() {
        return getTracks();
    }

    @Override
    public List getVisibleTracks() {
        return getTrackGroups();
    }

    /**
     * Reports loading while any track is drawn.
     */
    @Override
    public boolean isLoading() {
        return hasAreasOrTeam();
    }

    @Override
    public boolean addItems(List items) {
        return isLoading(items);
    }

    /**
     * Preference key for the set of uploads to retry, each entry "searchId|sessionId|trackId".
     */
    private static final String PREF_KEY_PENDING_SAR_PATHS = "pending_sar_paths";

    /**
     * The shown callers run it on the executor. Nothing happens, and neither callback runs, unless
     * the track's last point is newer than lastPointPrevTime: a mark of 1000 with a last point at
     * 1000 skips, one at 1500 proceeds. The track is written as KMZ to appDir + ".searches/" +
     * user + sessionId + ".kmz", then the server gets the last point time in seconds, 1500 ms
     * giving 1; the outcome is reported on the main thread.
     */
    public final void uploadTrack(final String theIdSearch, final String theIdSession, final long lastPointPrevTime, final Track theTrack){
        final TrackPoint lastPoint = theTrack.getLastPoint();
        if (lastPoint != null && lastPoint.time > lastPointPrevTime) {
            boolean ok = false;
            final Credentials creds = app.getAccount();
            final File file = new File(Aplicacion.instance.config.appDir + ".searches/" + creds.user + theIdSession + ".kmz");
            final KmlExporter exporter = new KmlExporter();
            exporter.exportDocument(theTrack, file.getParent(), file.getName(), Aplicacion.instance.getString(R.string.o_k),
                    true, false, true, true, true, false, true, false, false, false);
            // Without a file path the upload counts as failed.
            if (theTrack.getFilePath() != null) {
                ok = SarWebApi.updatePath(creds.user, creds.token, creds.user, theIdSearch, theIdSession,
                        theTrack.getFilePath(), lastPoint.time / 1000L);
            }
            if (ok)
                app.runOnMainThread(() -> onTrackSynced(theIdSearch, theIdSession, theTrack, lastPoint));
            else
                app.runOnMainThread(() -> onTrackSyncFailed(theTrack, theIdSearch, theIdSession));
        }
    }

    /**
     * Clears any queued retry for this track, moves the upload mark to the sent point, then saves
     * it with the state.
     */
    public final void onTrackSynced(
            final String sarSearchUuid,
            final String sarSessionUuid,
            final Track theTrack,
            final TrackPoint lastPoint) {
        app.showMessage(R.string.sync_sar_ok, 1, 1);
        removePendingSync(sarSearchUuid, sarSessionUuid, theTrack.trackId);
        lastTrackPointSent = lastPoint.time;
        scheduleRefresh();
    }

    /**
     * A retry is queued only for a track with a non-negative trackId, because the retry reloads
     * the track from the database by that id.
     */
    public final void onTrackSyncFailed(
            final Track theTrack,
            final String sarSearchUuid,
            final String sarSessionUuid) {
        DebugLog.flush();
        app.showMessage(R.string.sync_sar_ko, 1, 3);
        if (theTrack.trackId >= 0) {
            addPendingSync(sarSearchUuid, sarSessionUuid, theTrack.trackId);
        }
    }

    /**
     * The stored set is copied before adding, since the set returned by getStringSet must not be
     * changed in place; adding an entry that is already there leaves the set unchanged. Example:
     * search "s", session "x" and track 42 give "s|x|42".
     */
    public final void addPendingSync(
            final String sarSearchUuid,
            final String sarSessionUuid,
            final long trackId) {
        final SharedPreferences prefs = PreferenceStore.getDefault();
        final Set<String> existingPendingSyncs = prefs.getStringSet(PREF_KEY_PENDING_SAR_PATHS, null);
        final Set<String> newPendingSyncs = new HashSet<>();
        if (existingPendingSyncs != null) {
            newPendingSyncs.addAll(existingPendingSyncs);
        }
        newPendingSyncs.add(sarSearchUuid + "|" + sarSessionUuid + "|" + trackId);
        prefs.edit().putStringSet(PREF_KEY_PENDING_SAR_PATHS, newPendingSyncs).apply();
    }

    /**
     * Writes only when the entry is present, again through a copy.
     */
    public final void removePendingSync(
            final String sarSearchUuid,
            final String sarSessionUuid,
            final long trackId) {
        final SharedPreferences prefs = PreferenceStore.getDefault();
        final Set<String> existingPendingSyncs = prefs.getStringSet(PREF_KEY_PENDING_SAR_PATHS, null);
        final String entryToRemove = sarSearchUuid + "|" + sarSessionUuid + "|" + trackId;
        if (existingPendingSyncs != null && existingPendingSyncs.contains(entryToRemove)) {
            final Set<String> newPendingSyncs = new HashSet<>(existingPendingSyncs);
            newPendingSyncs.remove(entryToRemove);
            prefs.edit().putStringSet(PREF_KEY_PENDING_SAR_PATHS, newPendingSyncs).apply();
        }
    }

    /**
     * Reads the queue and retries it on the executor; nothing happens when the queue is missing or
     * empty.
     */
    public void resumePendingSyncs() {
        final SharedPreferences prefs = PreferenceStore.getDefault();
        final Set<String> pendingSyncs = prefs.getStringSet(PREF_KEY_PENDING_SAR_PATHS, null);
        if (pendingSyncs == null || pendingSyncs.isEmpty()) {
            return;
        }
        app.mainExecutor.execute(() -> retryPendingSyncs(pendingSyncs, prefs));
    }

    /**
     * Rebuilds the queue: entries whose upload fails or whose id isn't a number are kept, while
     * successful ones are dropped, as are those whose track is missing or has no points. The whole
     * track is sent with its last point time in seconds, not only points after a mark.
     */
    public final void retryPendingSyncs(final Set<String> pendingSyncs, final SharedPreferences prefs) {
        final Set<String> failedEntries = new HashSet<>();
        for (final String entry : pendingSyncs) {
            // split takes a regex, so the pipe is escaped; "s|x|42" gives parts s, x and 42, that
            // is search, session and track id.
            final String[] parts = entry.split("\\|");
            try {
                final long trackId = Long.parseLong(parts[2]);
                final Track track = TrackDbHelper.loadTrack(
                        trackId, true, true, false);
                if (track == null || track.getLastPoint() == null) {
                    // Track not found or empty
                    continue;
                }
                final Credentials creds = app.getAccount();
                final File file = new File(Aplicacion.instance.config.appDir + ".searches/" + creds.user + parts[1] + ".kmz");
                final KmlExporter exporter = new KmlExporter();
                exporter.exportDocument(track, file.getParent(), file.getName(), Aplicacion.instance.getString(R.string.o_k),
                        true, false, true, true, true, false, true, false, false, false);
                boolean ok = false;
                if (track.getFilePath() != null) {
                    ok = SarWebApi.updatePath(creds.user, creds.token, creds.user, parts[0], parts[1],
                            track.getFilePath(), track.getLastPoint().time / 1000L);
                }
                if (!ok) {
                    failedEntries.add(entry);
                }
            } catch (NumberFormatException e) {
                failedEntries.add(entry);
            }
        }
        // Replaces the stored set with the failures collected in this pass.
        prefs.edit().putStringSet(PREF_KEY_PENDING_SAR_PATHS, failedEntries).apply();
    }

    /**
     * Called on the timer thread; once the controller is back in CREATED the timer cancels itself
     * instead of syncing.
     */
    public final void refreshSearch(){
        if (state != ServiceStateValue.CREATED) {
            Aplicacion.instance.mainExecutor.submit(() -> {
                syncSearch();
            });
        } else {
            cancelRefreshTimer();
        }
    }

    /**
     * Session-owned tracks, markers and groups, cached by rebuildTrackLists(true) and reused when
     * it runs with false.
     */
    public List<Track> sessionTracks = new ArrayList<>();
    /**
     * All drawn tracks, markers and, in teamItems, groups; replaced as a whole on each rebuild.
     */
    public List teamTracks = new ArrayList<>();

    public List sessionPaths = new ArrayList<>();
    public List teamPaths = new ArrayList<>();

    public List sessionItems = new ArrayList();

    /**
     * Outside team mode the team tracks come first, in team mode none, and the session's own
     * tracks follow from the cache. With true the cache and both area lists are rebuilt first, so
     * stale areas disappear; with false areas and cache stay as they were. Does nothing without a
     * session.
     */
    public final void rebuildTrackLists(final boolean applySessionTracks){
        if (session == null)
            return;
        final List<Track> allTracks;
        // When asTeamSession is true, we show only session tracks
        if (asTeamSession) {
            allTracks = new ArrayList<>();
        } else {
            allTracks = session.getTeamTracks();
        }
        final List trkPoints = new ArrayList();
        final List items = new ArrayList();
        for (final Track track : allTracks) {
            final OverlayLayerManager.TrackGroup trkGrp = new OverlayLayerManager.TrackGroup();
            trkGrp.overlay = track;
            OverlayLayerManager.groupSegments(trkGrp);
            OverlayLayerManager.groupWaypoints(trkGrp);
            items.add(trkGrp);
            trkPoints.addAll(track.getMarkers());
        }
        if (applySessionTracks) {
            hasGeofences = false;
            exclusionTracks.clear();
            geofenceTracks.clear();
            final List<Track> sessionTracks = session.getTracks();
            final List sessionPoints = new ArrayList();
            final List sessionItems = new ArrayList();
            for (final Track track : sessionTracks) {
                final OverlayLayerManager.TrackGroup trkGrp = new OverlayLayerManager.TrackGroup();
                trkGrp.overlay = track;
                OverlayLayerManager.groupSegments(trkGrp);
                OverlayLayerManager.groupWaypoints(trkGrp);
                sessionItems.add(trkGrp);
                sessionPoints.addAll(track.getMarkers());
                // An area is tagged by a KEY_VALUE item whose path contains the marker text; the
                // first matching item decides, so an area tagged both ways goes to the list its
                // first tag names.
                if (asTeamSession) {
                    // Areas tagged as exclusion or geofence zones
                    for (final PolylineShape area : track.getSegments()) {
                        for (final MediaItem item : area.getItems()) {
                            if (item.type == MediaItem.MediaType.KEY_VALUE &&
                                    item.getPath().contains(" ↣ exclusion_area")) {
                                hasGeofences = true;
                                exclusionTracks.add(area);
                                break;
                            } else if (item.type == MediaItem.MediaType.KEY_VALUE &&
                                    item.getPath().contains(" ↣ geofence_area")) {
                                hasGeofences = true;
                                geofenceTracks.add(area);
                                break;
                            }
                        }
                    }
                }
            }
            // The cached fields are replaced only now, so the appends below read the freshly built
            // lists.
            this.sessionTracks = sessionTracks;
            this.sessionPaths = sessionPoints;
            this.sessionItems = sessionItems;
        }
        allTracks.addAll(sessionTracks);
        trkPoints.addAll(sessionPaths);
        items.addAll(sessionItems);
        teamTracks = allTracks;
        teamPaths = trkPoints;
        teamItems = items;
        // Redraws with the new lists before notifying listeners.
        trackList.updateForMap(null, -1);
        app.progressNotifier.post(new AppEvent(0));
    }

    /**
     * Reads search, session and mode at run time on the executor thread.
     */
    public final void syncSearch(){
        refreshSession(search, session, asTeamSession);
    }

    /**
     * Moves to the main thread; finish true also stops the search after the notification.
     */
    public final void notifyUser(final String message, final boolean finish) {
        Aplicacion.instance.runOnMainThread(() -> {
            showNotification(message, finish);
        });
    }

    /**
     * The notification is shown only while the service is bound, but showDialog true stops the
     * search in either case.
     */
    public final void showNotification(final String message, final boolean showDialog) {
        if (searchingService != null) {
            searchingService.showNotification(app.getString(R.string.sar_notification), message);
        }
        if (showDialog) {
            stopSearch();
        }
    }

    /**
     * An end date of 0 means no end; a past end date notifies and stops the search.
     */
    public final void checkSearchEnd(final SarSession session){
        final long now = System.currentTimeMillis();
        if (session.getEndDate() > 0 && now > session.getEndDate()) {
            notifyUser(app.getString(R.string.sar_notification_end), true);
        }
    }

    /**
     * Runs on the executor and does nothing while search or session is null. Team mode fetches
     * changes since the last update, converted from ms to seconds, merges them, then offers the
     * current track for upload. Otherwise team path ids are fetched and merged only if session is
     * still the same object, so a search stopped or replaced during the request isn't changed.
     */
    public final void refreshSession(final SarSearch oldSearch,
                                final SarSession oldSession,
                                final boolean asTeamSession){

        final Credentials creds;
        if (oldSession != null && oldSearch != null) {
            creds = Aplicacion.instance.getAccount();
            if (asTeamSession) {
                final SarSearch search = SarWebApi.getTeamSearch(
                        creds.user, creds.token, oldSession.idSearch, oldSearch.getLastUpdate()/1000);
                if (search != null) {
                    mergeSearch(search);
                }
                // Upload the points of the current track
                uploadTrack(oldSession.idSearch, oldSession.getId(),
                        lastTrackPointSent, TrackLogger.getInstance().getCurrentTrack());
            } else {
                final String[] pathsIds = SarWebApi.getPathIds(creds.user, creds.token, oldSession.idSearch, oldSession.getId());
                if (pathsIds != null && oldSession == session) {
                    mergeTeamTracks(oldSession, pathsIds, creds);
                }
            }
        }
    }

    /**
     * Each id is "trackId;groupId" and is mapped by group, a later duplicate group replacing an
     * earlier one: "p7;t3" maps t3 to p7. Each team with a mapped id is asked for its path from
     * its last known point time in seconds, or -1 with no path yet. The loop stops once the
     * session changes, and the redraw always runs on the main thread.
     */
    public final void mergeTeamTracks(final SarSession oldSession, final String[] pathsIds, final Credentials creds) {
        final HashMap<String, String> idsMap = new HashMap<>();
        for (final String pathId : pathsIds) {
            final String[] parts = pathId.split(";");
            final String trackId = parts[0];
            final String groupId = parts[1];
            idsMap.put(groupId, trackId);
        }

        for (final SarTeamSession newTeams : oldSession.teamSessions) {
            if (newTeams.getTeam() == null) {
                continue;
            }

            final String idPath = idsMap.get(newTeams.getTeam().getId());
            if (idPath == null) {
                continue;
            }

            long timestamp = -1;
            final Track track = newTeams.getPathTeam();
            if (track != null) {
                final TrackPoint trackPoint = track.getLastPoint();
                if (trackPoint != null) {
                    timestamp = trackPoint.time / 1000;
                }
            }

            final Track path = SarWebApi.getPath(creds.user, creds.token, newTeams.getTeam().getId(),
                    oldSession.getId(), idPath, timestamp);
            if (path == null) {
                continue;
            }

            // Checked after the network call, the point at which a stop can have replaced the
            // session.
            if (oldSession != session) {
                break;
            }

            path.save();
            newTeams.setPathTeam(path);
        }

        Aplicacion.instance.runOnMainThread(() -> {
            refreshTeamTracks();
        });
    }

    /**
     * Ignored once the search is stopped; otherwise installs the merged search and rebuilds areas
     * as well as tracks.
     */
    public final void applyUpdatedSearch(final SarSearch theSearch, final SarSession theSession){
        if (!app.config.sarActive)
            return;
        search = theSearch;
        session = theSession;
        rebuildTrackLists(true);
    }

    /**
     * Only team tracks changed, so the cached session tracks and areas are reused.
     */
    public final void refreshTeamTracks(){
        if (!app.config.sarActive)
            return;
        rebuildTrackLists(false);
    }


    /**
     * True for a listed exclusion area in team mode.
     */
    @Override
    public boolean isTrackVisible(final PolylineShape item) {
        return asTeamSession && exclusionTracks.contains(item);
    }

    /**
     * Called from outside this class to silence the alert sound until a check without a breach
     * clears the flag.
     */
    public void setExclusionAlerted() {
        geofenceAlarmed = true;
    }

    /**
     * Called from outside this class to stop the alert events until a check without a breach
     * clears the flag.
     */
    public void setGeofenceNotified() {
        geofenceNotified = true;
    }

    /**
     * Compares targets by id both ways: an existing target whose found date changed to a past time
     * is reported found, an old target missing from the new list is reported removed, and one only
     * in the new list is reported new. Each pass is a nested loop, so cost grows with the product
     * of the list sizes.
     */
    public final void notifyTargetChanges(final SarSearch newSearch, final SarSearch oldSearch) {
        for (final SarTarget oldTarget : oldSearch.targets) {
            boolean found = false;
            for (final SarTarget newTarget : newSearch.targets) {
                if (oldTarget.getId().equals(newTarget.getId())) {
                    if (oldTarget.getFoundDate() != newTarget.getFoundDate() && newTarget.getFoundDate() > 0 && newTarget.getFoundDate() < System.currentTimeMillis()) {
                        // Target found
                        notifyUser(app.getString(R.string.sar_notification_target_found, oldTarget.getName()), false);
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Target removed
                notifyUser(app.getString(R.string.sar_notification_target_removed, oldTarget.getName()), false);
            }
        }
        for (final SarTarget newTarget : newSearch.targets) {
            boolean found = false;
            for (final SarTarget oldTarget : oldSearch.targets) {
                if (newTarget.getId().equals(oldTarget.getId())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                notifyUser(app.getString(R.string.sar_notification_target_new, newTarget.getName()), false);
            }
        }
        // With no pending target the search is ended and stopped; this also happens when the new
        // search has no targets, since anyMatch on an empty stream is false.
        boolean allTargetsFound = !newSearch.targets.stream().anyMatch(t -> isTargetPending(t));
        if (allTargetsFound) {
            notifyUser(app.getString(R.string.sar_notification_end_notargets), true);
        }
    }

    /**
     * Runs on the executor with a search from the server. If it no longer holds this user's
     * session, the user is told and the search stops. Otherwise ownership carries over from the
     * old search, the search is saved with the account user only when not owner, and the targets
     * and end date are checked before the update is applied on the main thread.
     */
    public final void mergeSearch(final SarSearch searchResponse){
        final SarSearch oldSearch = search;
        final SarSession oldSession = session;
        if (oldSearch == null || oldSession == null) {
            return;
        }
        final Optional<SarSession> anySession =
                searchResponse.sessions.stream().filter(s -> isSameSession(oldSession, s)).findFirst();
        final SarSession newSession = anySession.orElse(null);
        if (newSession == null) {
            notifyUser(app.getString(R.string.sar_notification_out), true);
            return;
        }
        searchResponse.setAsOwner(oldSearch.iAmOwner());

        SearchRepository.saveSearch(searchResponse, true, !searchResponse.iAmOwner() ? app.getAccount().user : null);

        // The session ids already match through the filter, so the search id is the check that
        // decides.
        if (oldSession.getId().equals(newSession.getId()) && oldSearch.getId().equals(searchResponse.getId())) {
            notifyTargetChanges(searchResponse, oldSearch);
            checkSearchEnd(newSession);
            Aplicacion.instance.runOnMainThread(() -> {
                applyUpdatedSearch(searchResponse, newSession);
            });
        }
    }
}
