package org.mapsforge.android.maps.mapgenerator;

import android.graphics.Bitmap;

/**
 * Stand-in for mapsforge 0.3's MapGenerator: makes the image of a tile into a bitmap.
 */
public interface MapGenerator {

    /** Draws the job's tile into the bitmap; false when it could not. */
    boolean executeJob(MapGeneratorJob job, Bitmap bitmap);

    /** Frees what the generator holds. */
    void cleanup();
}
