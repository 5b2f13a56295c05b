package com.obdera.oruxmaps.mapas;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.preference.PreferenceManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.interfaces.Pintable;

/**
 * Client of the multi-tracking service (the positions of a group shown on the map). It is usable (capable) only when the setting "multitracking_url" names the server;
 * there is no built-in address. The map shows nothing for it until positions arrive. The other
 * server clients of the older track logger extend it with their own setting.
 */
public class TrackingService implements Pintable {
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
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Aplicacion.instance);
        String url = prefs.getString(urlKey, "");
        return url != null && !url.trim().isEmpty();
    }

    public static synchronized TrackingService getTrackingService() {
        if (instance == null) instance = new TrackingService();
        return instance;
    }

    public void restauraPreferencias() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Aplicacion.instance);
        serverUrl = prefs.getString(urlKey, "");
    }

    public void start() {
        restauraPreferencias();
        running = true;
        paused = false;
    }

    public void stop() {
        running = false;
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
