/*
 * Holds one slope segment of a track, possibly with nested sub-segments. Each position is a pair
 * of a segment index and a point index within it. The segment records start, end, highest and
 * lowest altitude, the distance to each extreme, and the average slope. The @Expose fields are
 * those a Gson instance restricted to exposed fields writes. check validates the position and
 * altitude bounds, and clone copies children recursively.
 */
package com.obdera.oruxmaps.modelo.utils;

import android.util.Log;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class SlopeSegment implements Cloneable {
    public final static String SLOPE_KEY = "slp_sgmts";
    @Expose
    public int iSegStart, iSegEnd;
    public int iSegMaxAlt, iSegMinAlt;
    @Expose
    public int iStart, iEnd;
    @Expose
    public String name;
    @Expose
    public boolean skip;
    @Expose
    public boolean doNotJoin;
    @Expose
    public float altStart, altEnd;
    public float altMax, altMin;
    @Expose
    public double distance;
    @Expose
    public double dFromStartPoint;
    public double dToMaxAltPoint, dToMinAltPoint;
    @Expose
    public float avgSlope;
    public int iMinAlt, iMaxAlt;
    @Expose
    public List<SlopeSegment> soons;


    /**
     * A list counts as empty if it is null, has no items, or no item has a positive distance.
     */
    public static boolean isEmpty(List<SlopeSegment> ss) {
        if (ss == null) return true;
        for (SlopeSegment s : ss) if (s.distance > 0) return false;
        return true;
    }

    public boolean check() {
        // The minimum must not exceed, and the maximum must not fall below, either endpoint
        // altitude.
        if (!(this.altMin <= this.altEnd && this.altMin <= this.altStart)) return false;
        if (!(this.altMax >= this.altStart && this.altMax >= this.altEnd)) return false;

        // The distance to either extreme cannot be longer than the whole segment.
        if (!(this.distance >= this.dToMinAltPoint && this.distance >= this.dToMaxAltPoint)) return false;

        // the extremes must lie within the segment range
        if (this.iSegMinAlt < this.iSegStart || this.iSegMaxAlt < this.iSegStart) return false;
        if (this.iSegMinAlt > this.iSegEnd || this.iSegMaxAlt > this.iSegEnd) return false;
        // Positions compare segment first, then point. For example, with iSegStart = iSegMinAlt =
        // 2, iStart = 10 and iMinAlt = 7, the minimum lies before the start and the check fails.
        if (this.iSegMinAlt == this.iSegStart && this.iMinAlt < this.iStart) return false;
        if (this.iSegMaxAlt == this.iSegStart && this.iMaxAlt < this.iStart) return false;
        if (this.iSegMinAlt == this.iSegEnd && this.iMinAlt > this.iEnd) return false;
        if (this.iSegMaxAlt == this.iSegEnd && this.iMaxAlt > this.iEnd) return false;
        return true;

    }

    public void print() {
        Log.d("slp-->", " i0: " + iSegStart + ":" + iStart + " alt0: " + altStart + " if: " + iSegEnd + ":" + iEnd + " altf: " + altEnd + " imax: " + iSegMaxAlt + ":" + iMaxAlt + " altmax: " + altMax + " imin: " + iSegMinAlt + ":" + iMinAlt + " altmin: " + altMin + " dist: " + distance + " distMax: " + dToMaxAltPoint + " distMin: " + dToMinAltPoint);
    }

    @Override
    public SlopeSegment clone() {
        try {
            SlopeSegment ret = (SlopeSegment) super.clone();
            // Children are cloned one by one. A non-null but empty list is not replaced, so the
            // clone shares that list object with the original.
            if (soons != null && !soons.isEmpty()) {
                ret.soons = new ArrayList<>();
                for (SlopeSegment s : soons) ret.soons.add(s.clone());
            }
            return ret;
        } catch (CloneNotSupportedException e) {
            // This cannot be reached, because the class implements Cloneable.
            throw new java.lang.AssertionError();
        }
    }
}
