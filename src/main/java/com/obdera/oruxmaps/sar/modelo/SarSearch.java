/*
 * Holds one search-and-rescue search: its targets, its sessions, three timestamps and whether the
 * local user created it. The two-argument constructor marks the search as owned, while the one
 * taking an id leaves ownership false until setAsOwner is called. cleanAsSearcher prunes the
 * session tree down to what a single team should see.
 */
package com.obdera.oruxmaps.sar.modelo;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SarSearch extends SarItem implements Serializable {

    /**
     * Carries no Expose annotation, so when Gson is set to honour Expose the ownership flag is
     * left out of the JSON and comes back false.
     */
    private boolean iAmOwner;
    @Expose
    private long startDate;
    @Expose
    private long endDate;
    @Expose
    private long lastUpdate;
    @Expose
    public final List<SarTarget> targets = new ArrayList<>();
    @Expose
    public final List<SarSession> sessions = new ArrayList<>();


    public SarSearch(String id, String name, String description) {
        super(id, name, description);
    }

    public SarSearch(String name, String description) {
        super(name, description);
        iAmOwner = true;
    }

    /**
     * Asks every session to keep only the given team's team sessions, then drops sessions left
     * empty. The removal goes through the iterator so the list is not changed behind the loop.
     * Targets are untouched.
     */
    public void cleanAsSearcher(String idTeam) {
        Iterator<SarSession> iter = sessions.iterator();
        while (iter.hasNext()){
            SarSession session = iter.next();
            session.cleanAsSearcher(idTeam);
            if (session.teamSessions.isEmpty()) iter.remove();
        }

    }

    public long getEndDate() {
        return endDate;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public long getStartDate() {
        return startDate;
    }

    public boolean iAmOwner() {
        return iAmOwner;
    }

    public void setAsOwner(boolean asOwner) {
        iAmOwner = asOwner;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }
}
