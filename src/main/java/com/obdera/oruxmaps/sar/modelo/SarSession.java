/*
 * Models one session of a search: its time span, the zone it covers and the team sessions inside
 * it. It also gathers the map tracks those parts carry. The track lists are built fresh on each
 * call, so callers can change them without touching the session.
 */
package com.obdera.oruxmaps.sar.modelo;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import unnamed.Track;

public class SarSession extends SarItem implements Serializable {

    @Expose
    public final String idSearch;
    @Expose
    private long startDate;
    @Expose
    private long endDate;
    @Expose
    private SarZone sessionZone;
    @Expose
    public final List<SarTeamSession> teamSessions = new ArrayList<>();

    /**
     * Keeps only team sessions whose team is set and whose team id equals idTeam; with no match
     * the list ends empty. The list is cleared and refilled in place because the field is final
     * and cannot be reassigned.
     */
    public void cleanAsSearcher(String idTeam) {
        List<SarTeamSession> filtered = teamSessions.stream()
                .filter(t -> t.getTeam() != null
                        && t.getTeam().getId().equals(idTeam))
                .collect(Collectors.toList());
        teamSessions.clear();
        teamSessions.addAll(filtered);
    }

    public SarSession(String idSearch, String name, String description) {
        super(name, description);
        this.idSearch = idSearch;
    }

    public SarSession(String idSearch, String id, String name, String description) {
        super(id, name, description);
        this.idSearch = idSearch;
    }

    public long getEndDate() {
        return endDate;
    }

    public SarZone getSessionZone() {
        return sessionZone;
    }

    public long getStartDate() {
        return startDate;
    }

    /**
     * Returns the recorded path of each team session that has one, in team-session order, skipping
     * sessions whose path is null.
     */
    public List<Track> getTeamTracks(){
        List<Track> tracks = new ArrayList<>();
        for (SarTeamSession sts : teamSessions){
            if (sts.getPathTeam() != null) tracks.add(sts.getPathTeam());
        }
        return tracks;
    }

    /**
     * Puts the session zone's boundary first, then each team session's own boundary, skipping any
     * zone or boundary that is null. With no zone and no team limits the list is empty.
     */
    public List<Track> getTracks(){
        List<Track> tracks = new ArrayList<>();
        if (sessionZone !=null && sessionZone.getZoneLimits() != null){
            tracks.add(sessionZone.getZoneLimits());
        }
        for (SarTeamSession sts : teamSessions){
            if (sts.getSessionTeamLimits() != null && sts.getSessionTeamLimits().getZoneLimits() != null){
                tracks.add(sts.getSessionTeamLimits().getZoneLimits());
            }
        }
        return tracks;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public void setSessionZone(SarZone sessionZone) {
        this.sessionZone = sessionZone;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }
}
