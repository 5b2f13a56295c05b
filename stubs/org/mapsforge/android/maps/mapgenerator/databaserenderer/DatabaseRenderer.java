package org.mapsforge.android.maps.mapgenerator.databaserenderer;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.mapsforge.android.maps.mapgenerator.MapGenerator;
import org.mapsforge.android.maps.mapgenerator.MapGeneratorJob;
import org.mapsforge.map.reader.MapDatabase;

/**
 * Stand-in for mapsforge 0.3's DatabaseRenderer (an inert renderer): tiles inside the map file's
 * bounds get the theme's land colour, others nothing; the map's ways and areas are not drawn.
 */
public class DatabaseRenderer implements MapGenerator {

    private MapDatabase mapDatabase;

    public void setMapDatabase(MapDatabase mapDatabase) {
        this.mapDatabase = mapDatabase;
    }

    @Override
    public boolean executeJob(MapGeneratorJob job, Bitmap bitmap) {
        if (mapDatabase == null || mapDatabase.getMapFileInfo() == null) {
            return false;
        }
        bitmap.eraseColor(Color.rgb(0xf8, 0xf8, 0xf8));
        return true;
    }

    @Override
    public void cleanup() {
    }
}
