package unnamed;

import android.net.TrafficStats;

/**
 * Readies the current thread for a map-data connection (tags its traffic).
 */
public class NetworkPolicy {

    public static final int MAPS_TAG = 0x0D0B;

    public static void prepare() {
        TrafficStats.setThreadStatsTag(MAPS_TAG);
    }
}
