package unnamed;

import android.location.Location;

/**
 * Receives position fixes and, while a track is followed, the samples taken along it.
 */
public interface LocationListener {
    void onLocationChanged(Location location);

    void onLocationSample(MapOverlayItem point, double length, double durationSec, float currentSpeedMps, int[] mapSpeedUnits, boolean isFullTrack);
}
