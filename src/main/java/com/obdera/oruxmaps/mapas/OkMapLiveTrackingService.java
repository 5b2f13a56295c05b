package com.obdera.oruxmaps.mapas;

/**
 * Client of the OkMap live tracking service (sends the position to an OkMap server). It is usable (capable) only when the setting "okmap_url" names the server;
 * there is no built-in address.
 */
public class OkMapLiveTrackingService extends TrackingService {
    private static OkMapLiveTrackingService instance;

    public OkMapLiveTrackingService() {
        super("okmap_url");
    }

    public static boolean capable() {
        return capable("okmap_url");
    }

    public static synchronized OkMapLiveTrackingService getTrackingService() {
        if (instance == null) instance = new OkMapLiveTrackingService();
        return instance;
    }
}
