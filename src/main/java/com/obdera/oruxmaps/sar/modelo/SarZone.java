/*
 * Describes a named area of a search whose boundary is kept as a track. It also holds a numeric
 * track id that stays -1 until set.
 */
package com.obdera.oruxmaps.sar.modelo;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

import unnamed.StringUtils2;
import unnamed.Track;

public class SarZone extends SarItem implements Serializable {

    @Expose
    private final String idSearch;
    /**
     * Transient, so the boundary track is not saved with the zone and must be set again after
     * deserialization.
     */
    private transient Track zoneLimits;
    private long trackId = -1;

    public SarZone(String idSearch, String name, String description) {
        super(name, description);
        this.idSearch = idSearch;
    }

    public SarZone(String idSearch, String id, String name, String description) {
        super(id, name, description);
        this.idSearch = idSearch;
    }

    public String getIdSearch() {
        return idSearch;
    }

    public long getTrackId() {
        return trackId;
    }

    public Track getZoneLimits() {
        return zoneLimits;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    /**
     * Tags the track with a fixed decorated group and gives it the zone's current name before
     * storing it; a null track is stored as is. Renaming the zone later does not rename the track.
     */
    public void setZoneLimits(Track zoneLimits) {
        if (zoneLimits!=null){
            zoneLimits.setGroup(StringUtils2.decorate("--="));
            zoneLimits.setBaseName(this.getName());
        }
        this.zoneLimits = zoneLimits;
    }


}
