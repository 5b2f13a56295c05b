package com.obdera.oruxmaps.mapas;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.preference.PreferenceManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.interfaces.Pintable;

/**
 * Client of the OkMap live tracking service (sends the position to an OkMap server). It is usable (capable) only when the setting "okmap_url" names the server;
 * there is no built-in address. The map shows nothing for it until positions arrive.
 */
public class OkMapLiveTrackingService implements Pintable {
    private static OkMapLiveTrackingService instance;

    public String serverUrl;
    public boolean running;
    public boolean paused;
    public boolean pintate;
    public float zoom = 1f;
    public double shiftLat, shiftLon;

    public static boolean capable() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Aplicacion.instance);
        String url = prefs.getString("okmap_url", "");
        return url != null && !url.trim().isEmpty();
    }

    public static synchronized OkMapLiveTrackingService getTrackingService() {
        if (instance == null) instance = new OkMapLiveTrackingService();
        return instance;
    }

    public void restauraPreferencias() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Aplicacion.instance);
        serverUrl = prefs.getString("okmap_url", "");
    }

    public void start() {
        restauraPreferencias();
        running = true;
        paused = false;
    }

    public void stop() {
        running = false;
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
