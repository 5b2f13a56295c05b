/*
 * Runs a small lifecycle state machine over ServiceStateValue. start passes any arguments to
 * configure and then onStart sets STARTED. stop returns to CREATED, and pause and resume only move
 * between STARTED and PAUSED. Each public entry point hands off to an overridable hook, so a
 * subclass that overrides a hook should call super to keep the state fields in step. The kind,
 * overlay and refresh queries all lead back to getType, getMapContext and onRefresh, so overriding
 * those three answers their whole family.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the background services the map hosts (trackers, loggers, overlay layers). It holds the
 * shared handles (application, event bus, state store, controller registry) and the service state,
 * and gives every hook a plain default: the lifecycle calls move the state, queries answer
 * "nothing", and notifications do nothing. Services override what they use.
 */
public abstract class AbstractTrackController implements ServiceState {
    public final Aplicacion app = Aplicacion.instance;
    public final Aplicacion context = app;
    /**
     * Field initializers run before any subclass constructor body. If Aplicacion.instance is still
     * null then, app, context and eventBus stay null for the life of the object.
     */
    public final EventBus2 eventBus = app != null ? app.progressNotifier : null;
    /** Static registry and store, reached through these fields by the services. */
    public ControllerRegistry controllerRegistry;
    public StateStore stateStore;
    /**
     * getState reports this field. Writing it or state directly, instead of through
     * setServiceState, lets the two fields disagree.
     */
    public ServiceStateValue serviceState = ServiceStateValue.CREATED;
    /** The same state as serviceState, kept in step by the lifecycle calls here. */
    public ServiceStateValue state = ServiceStateValue.CREATED;

    public AbstractTrackController() {
    }

    /**
     * The one place the lifecycle calls change state, and it sets both fields together.
     */
    private void setServiceState(ServiceStateValue value) {
        serviceState = value;
        state = value;
    }

    @Override
    public ServiceStateValue getState() {
        return serviceState;
    }

    @Override
    public MapContext getMapContext() {
        return null;
    }

    /* lifecycle */

    public void start(Object... args) {
        // A call with no arguments skips configure but still runs onStart. For example,
        // setActive(true) calls start() with an empty array.
        if (args.length > 0) configure(args);
        onStart(args);
    }

    public void onStart(Object... args) {
        setServiceState(ServiceStateValue.STARTED);
    }

    public void stop() {
        onStop();
    }

    public void onStop() {
        setServiceState(ServiceStateValue.CREATED);
    }

    public void pause() {
        onPause();
    }

    public void onPause() {
        // Only STARTED moves to PAUSED. A pause while CREATED leaves the state unchanged, and
        // onResume mirrors this by acting only from PAUSED.
        if (serviceState == ServiceStateValue.STARTED) setServiceState(ServiceStateValue.PAUSED);
    }

    public void resume() {
        onResume();
    }

    public void onResume() {
        if (serviceState == ServiceStateValue.PAUSED) setServiceState(ServiceStateValue.STARTED);
    }

    /**
     * setActive(false) always goes through stop, so it lands on CREATED even from PAUSED.
     */
    public void setActive(boolean active) {
        if (active) start();
        else stop();
    }

    public void reset() {
    }

    public void configure(Object... args) {
    }

    public void loadPreferences() {
    }

    public void applySettings() {
        loadPreferences();
    }

    public void restoreState(boolean clear) {
    }

    public void restore(boolean clear) {
        restoreState(clear);
    }

    public void persist() {
    }

    /**
     * Saving is not deferred here: the default persists at once, on the calling thread.
     */
    public void scheduleSave() {
        persist();
    }

    public void publishStateAsync() {
    }

    /* kind of service */

    public LoggerType getType() {
        return null;
    }

    public LoggerType getLoggerType() {
        return getType();
    }

    /**
     * getSensorType, getMode and getLayerType all return whatever getLoggerType gives, which by
     * default comes from getType.
     */
    public LoggerType getSensorType() {
        return getLoggerType();
    }

    public LoggerType getMode() {
        return getLoggerType();
    }

    public LoggerType getLayerType() {
        return getLoggerType();
    }

    /* drawing */

    public MapContext getOverlay() {
        return getMapContext();
    }

    public MapContext getLayer() {
        return getMapContext();
    }

    public void pauseDrawing() {
    }

    public void resumeDrawing() {
    }

    public void notifyUpdate() {
    }

    public void scheduleRefresh() {
        onRefresh();
    }

    public void onRefresh() {
    }

    public void reloadTracks() {
    }

    public boolean removeOverlays(List items) {
        return false;
    }

    /* events */

    public void onEvent(Object... args) {
    }

    public void onLinkUpdated(NetworkLink link) {
    }

    public void updateGroup(NetworkLink link) {
    }

    public void stopSearch() {
    }

    /* tracks, areas and team */

    public List getTracks() {
        // Each call returns a new empty list, so a caller that fills it affects no other caller.
        return new ArrayList();
    }

    public List getTrackGroups() {
        return new ArrayList();
    }

    public void addPending(PolylineShape item) {
    }

    public boolean isLoading(List items) {
        return false;
    }

    public boolean isAreaActive(PolylineShape item) {
        return false;
    }

    public boolean hasAreasOrTeam() {
        return false;
    }

    public boolean arePathsHidden() {
        return false;
    }

    public boolean areWaypointsHidden() {
        return false;
    }

    public void addExclusionArea(PolylineShape s) {
    }

    public void addExclusionAreas(Track t) {
    }

    public void removeExclusionArea(PolylineShape s) {
    }

    public void removeExclusionAreas(Track t) {
    }

    public boolean hasExclusionArea(Track t) {
        return false;
    }

    public boolean isExclusionArea(PolylineShape s) {
        return false;
    }

    public void addGeofenceArea(PolylineShape s) {
    }

    public void addGeofenceAreas(Track t) {
    }

    public void removeGeofenceArea(PolylineShape s) {
    }

    public void removeGeofenceAreas(Track t) {
    }

    public boolean hasGeofenceArea(Track t) {
        return false;
    }

    public boolean isGeofenceArea(PolylineShape s) {
        return false;
    }
}
