package com.obdera.oruxmaps.mapas;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.preference.PreferenceManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.interfaces.Pintable;

/**
 * Client of the live tracking service of the older track logger: the track being recorded is
 * shared on a server as it grows. It is usable (capable) only when the setting "livetracking_url"
 * names the server; there is no built-in address. It remembers how many points of the track were
 * sent (the current point) and the id the server gave the track (-1: none yet).
 */
public class LiveTrackingService implements Pintable {
    private static LiveTrackingService instance;

    public String serverUrl;
    public boolean running;
    public boolean pintate;
    public float zoom = 1f;
    public double shiftLat, shiftLon;
    public int currPoint;
    public long idMyTrack = -1;

    public static boolean capable() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Aplicacion.instance);
        String url = prefs.getString("livetracking_url", "");
        return url != null && !url.trim().isEmpty();
    }

    public static synchronized LiveTrackingService getTrackingService() {
        if (instance == null) instance = new LiveTrackingService();
        return instance;
    }

    public void restauraPreferencias() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Aplicacion.instance);
        serverUrl = prefs.getString("livetracking_url", "");
    }

    public void start() {
        restauraPreferencias();
        running = true;
    }

    public void stop() {
        running = false;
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
