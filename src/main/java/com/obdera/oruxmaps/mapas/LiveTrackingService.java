package com.obdera.oruxmaps.mapas;

/**
 * Client of the live tracking service of the older track logger: the track being recorded is
 * shared on a server as it grows. It is usable (capable) only when the setting "livetracking_url"
 * names the server; there is no built-in address. It remembers how many points of the track were
 * sent (the current point) and the id the server gave the track (-1: none yet).
 */
public class LiveTrackingService extends TrackingService {
    private static LiveTrackingService instance;

    public int currPoint;
    public long idMyTrack = -1;

    public LiveTrackingService() {
        super("livetracking_url");
    }

    public static boolean capable() {
        return capable("livetracking_url");
    }

    public static synchronized LiveTrackingService getTrackingService() {
        if (instance == null) instance = new LiveTrackingService();
        return instance;
    }

    public boolean isLiveTracking() {
        return running;
    }

    public int getCurrPointLiveTracking() {
        return currPoint;
    }

    public void setCurrPointLiveTracking(int punto) {
        currPoint = punto;
    }

    public long getIdMyTrackLiveTracking() {
        return idMyTrack;
    }
}
