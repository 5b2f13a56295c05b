package com.obdera.oruxmaps.mapas;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.interfaces.Pintable;

import unnamed.EventBus;
import unnamed.LocationEvent;
import unnamed.LocationListener2;
import unnamed.PreferenceStore;
import unnamed.TraccarTrackingService;

/**
 * Client of the multi-tracking service (the positions of a group shown on the map). It is usable (capable) only when the setting "multitracking_url" names the server;
 * there is no built-in address. The map shows nothing for it until positions arrive. The other
 * server clients of the older track logger extend it with their own setting. While it runs, each
 * position of the location events is sent to the server (see send).
 */
public class TrackingService implements Pintable, LocationListener2 {
    private static TrackingService instance;

    /** The setting that names the server. */
    public final String urlKey;
    public String serverUrl;
    public boolean running;
    public boolean paused;
    public boolean pintate;
    public float zoom = 1f;
    public double shiftLat, shiftLon;

    public TrackingService() {
        this("multitracking_url");
    }

    protected TrackingService(String urlKey) {
        this.urlKey = urlKey;
    }

    public static boolean capable() {
        return capable("multitracking_url");
    }

    /** Whether the setting urlKey names a server. */
    protected static boolean capable(String urlKey) {
        SharedPreferences prefs = PreferenceStore.getPreferences();
        String url = prefs.getString(urlKey, "");
        return url != null && !url.trim().isEmpty();
    }

    public static synchronized TrackingService getTrackingService() {
        if (instance == null) instance = new TrackingService();
        return instance;
    }

    public void restauraPreferencias() {
        SharedPreferences prefs = PreferenceStore.getPreferences();
        serverUrl = prefs.getString(urlKey, "");
    }

    public void start() {
        restauraPreferencias();
        running = true;
        paused = false;
        EventBus.subscribe(LocationEvent.TYPE, this);
    }

    public void stop() {
        running = false;
        EventBus.unsubscribe(LocationEvent.TYPE, this);
    }

    /** A new position: sent while running and not paused, off the main thread. */
    @Override
    public void onLocationEvent(LocationEvent event) {
        if (!running || paused || event.location == null) return;
        final Location location = event.location;
        Aplicacion.instance.mainExecutor.submit(() -> send(location));
    }

    /**
     * Sends a position to the server, in the position request that the Traccar client makes (id,
     * time, latitude, longitude, speed, bearing, altitude...); the device is the app's id. True
     * when the server took it.
     */
    public boolean send(Location location) {
        return new TraccarTrackingService.TraccarLocationListener(serverUrl, Aplicacion.instance.getAppDeviceId(), null, null).send(location);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /** The group member shown near the tapped point; none while no positions were received. */
    public PuntoInteresMapa tap(int x, int y, float zoom) {
        return null;
    }

    public void setShifts(double lat, double lon) {
        shiftLat = lat;
        shiftLon = lon;
    }

    @Override
    public void pintate(Canvas canvas, int capa, float x, float y, float angulo) {
    }

    @Override
    public void setNivelZoom(float zoom) {
        this.zoom = zoom;
    }

    @Override
    public boolean isPintate() {
        return pintate;
    }

    @Override
    public void setPintate(boolean pintate) {
        this.pintate = pintate;
    }

    @Override
    public void actualizaPosicionamiento() {
    }
}
