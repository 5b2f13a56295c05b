/*
 * Callback that receives an elevation profile together with one sensor track point.
 */
package unnamed;

public interface ResultCallback2 {
    void onResult(ElevationProfile elevationProfile, SensorTrackPoint sensorTrackPoint);
}
