/*
 * Callback that receives one Waypoint result.
 */
package unnamed;

public interface ResultCallback {
    void onResult(Waypoint wpt);
}
