package com.obdera.oruxmaps.mapas;

import android.content.SharedPreferences;
import android.location.Location;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.MapMyTracksClient;
import unnamed.PreferenceStore;
import unnamed.TrackPoint;

/**
 * MapMyTracks live tracking: the positions are shared on MapMyTracks as they come. Starting it
 * starts an activity there (MapMyTracksClient); each position is then added to that activity, and
 * stopping it stops the activity. It is usable (capable) only when the setting "mapmytracks_user"
 * names the account ("mapmytracks_pass" its password). It remembers how many of the positions were
 * sent (the current point) and the id MapMyTracks gave the activity (-1: none yet).
 */
public class LiveTrackingService extends TrackingService {
    private static LiveTrackingService instance;

    public int currPoint;
    public long idMyTrack = -1;
    /** The positions received since the start; those from currPoint on are not sent yet. */
    public final List<TrackPoint> points = new ArrayList<>();
    public String password, privacy, activity;
    public MapMyTracksClient client;

    public LiveTrackingService() {
        super("mapmytracks_user");
    }

    public static boolean capable() {
        return capable("mapmytracks_user");
    }

    public static synchronized LiveTrackingService getTrackingService() {
        if (instance == null) instance = new LiveTrackingService();
        return instance;
    }

    /** serverUrl holds the user; the activity's privacy and kind come from the settings too. */
    @Override
    public void restauraPreferencias() {
        super.restauraPreferencias();
        SharedPreferences prefs = PreferenceStore.getPreferences();
        password = prefs.getString("mapmytracks_pass", "");
        privacy = prefs.getString("mapmytracks_pripub", "private");
        activity = prefs.getString("mapmytracks_act", "");
    }

    @Override
    public void start() {
        super.start();
        synchronized (points) {
            points.clear();
            currPoint = 0;
            idMyTrack = -1;
        }
        client = new MapMyTracksClient(this::onAnswer);
        client.startActivity(serverUrl, password, null, privacy, null, activity, new ArrayList<>(), null, null,
                Aplicacion.instance.getString(R.string.app_name), Aplicacion.instance.config.versionName);
    }

    /** The answer to the start carries the activity's id; a start answered without one was refused: it is shown and the sender stops. */
    public void onAnswer(String text) {
        Matcher m = Pattern.compile("<activity_id>(\\d+)</activity_id>").matcher(text);
        if (!m.find()) {
            if (running && idMyTrack < 0) {
                stop();
                Matcher reason = Pattern.compile("<reason>(.*)</reason>").matcher(text);
                Aplicacion.instance.showToastMessage(Aplicacion.instance.getString(R.string.error_conecting) + ": " + (reason.find() ? reason.group(1) : text), Toast.LENGTH_LONG, 3);
            }
            return;
        }
        synchronized (points) {
            idMyTrack = Long.parseLong(m.group(1));
        }
    }

    /** Adds the position to the activity, with those not sent before (all of them until the activity has its id). */
    @Override
    public boolean send(Location location) {
        List<TrackPoint> pending;
        synchronized (points) {
            points.add(new TrackPoint(location.getLongitude(), location.getLatitude(), (float) location.getAltitude(), location.getTime()));
            if (idMyTrack < 0) return false;
            pending = new ArrayList<>(points.subList(currPoint, points.size()));
            currPoint = points.size();
        }
        client.updateActivity(serverUrl, password, String.valueOf(idMyTrack), pending, null, null);
        return true;
    }

    @Override
    public void stop() {
        super.stop();
        if (idMyTrack >= 0) client.stopActivity(serverUrl, password, String.valueOf(idMyTrack));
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
