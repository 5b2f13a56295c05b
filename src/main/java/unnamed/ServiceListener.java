package unnamed;

/**
 * A navigator run by the route tracker while following a route or going to waypoints: it is
 * started on a route and/or a target, told about changes, alarms and settings, and stopped.
 */
public interface ServiceListener {

    /** The part of the route to follow changed (from, to). */
    void legacyUpdate(int from, int to);

    void loadPreferences();

    /** Navigation paused. */
    void onPause();

    /** Route following stopped by the tracker. */
    void onStop();

    /** Progress along the route (0 to 100). */
    double onResume();

    /** The distance (off-route) alarm was switched on. */
    void onAcquire();

    /** The distance (off-route) alarm was switched off. */
    void onRelease();

    /** The waypoint alarm was switched on. */
    void enableAlarm();

    /** The waypoint alarm was switched off. */
    void disableAlarm();

    void onRouteChanged(Track track);

    /** The recorded track's time moved on (ms). */
    void onTimeTick(long time);

    void onTargetChanged(MapOverlayItem target);

    void start(Track track, MapOverlayItem target);

    void stop();

    /** Shows the current target again. */
    void refreshTarget();
}
