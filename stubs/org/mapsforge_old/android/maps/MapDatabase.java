package org.mapsforge_old.android.maps;

import android.graphics.Rect;

import org.mapsforge.map.reader.header.MapFileInfo;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for mapsforge 0.2's MapDatabase: files of the older format (file version below 3),
 * read through the 0.3 stand-in's header reader.
 */
public class MapDatabase {

    private MapFileInfo info;

    /** Whether the file is a Mapsforge map of the older format (version 1 or 2). */
    public static boolean isValidMapFile(String path) {
        try {
            int v = org.mapsforge.map.reader.MapDatabase.readHeader(new File(path)).fileVersion;
            return v > 0 && v < 3;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean openFile(String path) {
        try {
            info = org.mapsforge.map.reader.MapDatabase.readHeader(new File(path));
            return true;
        } catch (IOException e) {
            info = null;
            return false;
        }
    }

    /** Bounds in microdegrees: left = min longitude, top = min latitude, right, bottom = max latitude. */
    public Rect getMapBoundary() {
        if (info == null) {
            return null;
        }
        MapFileInfo.BoundingBox b = info.boundingBox;
        return new Rect(b.minLongitudeE6, b.minLatitudeE6, b.maxLongitudeE6, b.maxLatitudeE6);
    }

    public void closeFile() {
        info = null;
    }
}
