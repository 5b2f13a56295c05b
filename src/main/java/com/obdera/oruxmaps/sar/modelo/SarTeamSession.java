/*
 * Links one team to one session of a search, holding the team, the boundary the team is assigned
 * and the path it has walked. setPathTeam styles the path for the map: it names the path after the
 * session and team, paints its segments in the team colour and adds a team marker at its last
 * point. The path is transient, so it has to be set again after the object is deserialized.
 */
package com.obdera.oruxmaps.sar.modelo;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Date;

import unnamed.BitmapUtils;
import unnamed.MapOverlayItem;
import unnamed.PolylineShape;
import unnamed.Track;
import unnamed.TrackPoint;
import unnamed.Waypoint;

public class SarTeamSession extends SarItem implements Serializable {


    @Expose
    public final String idSession;
    @Expose
    public final String idSearch;
    @Expose
    private SarTeam team;
    @Expose
    private SarZone sessionTeamLimits;
    private transient Track pathTeam;

    public SarTeamSession(String idSearch, String idSession, String name, String description) {
        super(name, description);
        this.idSession = idSession;
        this.idSearch = idSearch;
    }

    public SarTeamSession(String idSearch, String idSession, String id, String name, String description) {
        super(id, name, description);
        this.idSession = idSession;
        this.idSearch = idSearch;
    }

    public Track getPathTeam() {
        return pathTeam;
    }

    public SarZone getSessionTeamLimits() {
        return sessionTeamLimits;
    }

    public SarTeam getTeam() {
        return team;
    }

    /**
     * The track is stored even without a team, but naming, colouring and the marker only happen
     * when the team is already set, so setTeam must come first. Example: session "North" with team
     * "Alpha" gives the base name "North ↣ Alpha".
     */
    public void setPathTeam(Track pathTeam) {
        this.pathTeam = pathTeam;
        if (pathTeam != null && team != null) {
            this.pathTeam.setBaseName(this.getName() + " ↣ " + team.getName());
            setTeamColorAndIcon(pathTeam, team);
        }
    }

    public void setSessionTeamLimits(SarZone sessionTeamLimits) {
        this.sessionTeamLimits = sessionTeamLimits;
    }

    public void setTeam(SarTeam team) {
        this.team = team;
    }

    /**
     * Every segment gets the team's path colour. The marker takes the last point's position,
     * altitude and time and carries the team as payload. When the team has an avatar, the loaded
     * bitmap is used and its vertical anchor is set to 0. A track with no points gets no marker.
     */
    private void setTeamColorAndIcon(Track track, SarTeam team){
        for (PolylineShape ps : track.getSegments()) ps.strokeColor = team.getPathColor();
        //Añadimos el icono del equipo
        TrackPoint tp = track.getLastPoint();

        if (tp != null) {
            MapOverlayItem ioc =new Waypoint(track, 0, 0, tp.latitude, tp.longitude, tp.altitude, new Date(tp.time), 45, team.getName(), team.getDescription());
            ioc.type = MapOverlayItem.ItemType.SARTEAM;
            ioc.payload = team;
            if (team.getAvatar() != null){
                Bitmap b = BitmapUtils.loadPicture(team.getAvatar());
                ioc.verticalAnchor = 0.0f;
                ioc.setBitmap(b, true);
            }
            track.addMarker(ioc, true, true);
        }

    }


}
