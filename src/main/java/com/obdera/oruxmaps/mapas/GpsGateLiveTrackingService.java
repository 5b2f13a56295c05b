package com.obdera.oruxmaps.mapas;

/**
 * Client of the GpsGate live tracking service (sends the position to a GpsGate server). It is usable (capable) only when the setting "gpsgate_url" names the server;
 * there is no built-in address.
 */
public class GpsGateLiveTrackingService extends TrackingService {
    private static GpsGateLiveTrackingService instance;

    public GpsGateLiveTrackingService() {
        super("gpsgate_url");
    }

    public static boolean capable() {
        return capable("gpsgate_url");
    }

    public static synchronized GpsGateLiveTrackingService getTrackingService() {
        if (instance == null) instance = new GpsGateLiveTrackingService();
        return instance;
    }
}
