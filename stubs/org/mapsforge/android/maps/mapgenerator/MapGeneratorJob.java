/*
 * Holds one tile job; jobs compare by identity here.
 */
package org.mapsforge.android.maps.mapgenerator;

import org.mapsforge.android.maps.DebugSettings;
import org.mapsforge.core.Tile;

/**
 * Stand-in for mapsforge 0.3's MapGeneratorJob: one tile to make.
 */
public class MapGeneratorJob {

    public final Tile tile;
    public final Object owner;
    public final JobParameters jobParameters;
    public final DebugSettings debugSettings;

    public MapGeneratorJob(Tile tile, Object owner, JobParameters jobParameters, DebugSettings debugSettings) {
        this.tile = tile;
        this.owner = owner;
        this.jobParameters = jobParameters;
        this.debugSettings = debugSettings;
    }
}
