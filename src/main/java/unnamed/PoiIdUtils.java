package unnamed;

import java.util.Locale;

/**
 * Names a waypoint stored without a title: waypoints of a track after their place in the track
 * (1-based, "001"), others after their id.
 */
public abstract class PoiIdUtils {

    public static void assignId(MapOverlayItem poi, long id, int order) {
        if (poi.getTitle() != null && !poi.getTitle().isEmpty()) return;
        if (order >= 0) {
            poi.setTitle(String.format(Locale.US, "%03d", order + 1));
        } else {
            poi.setTitle(String.format(Locale.US, "%07d", id));
        }
    }
}
