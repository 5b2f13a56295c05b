package unnamed;

import android.net.TrafficStats;

/**
 * Readies the current thread for a download connection (tags its traffic).
 */
public class ConnectionSetup {

    public static final int DOWNLOAD_TAG = 0x0D0A;

    public static void prepare() {
        TrafficStats.setThreadStatsTag(DOWNLOAD_TAG);
    }
}
