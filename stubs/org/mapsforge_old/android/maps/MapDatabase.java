package org.mapsforge_old.android.maps;

import android.graphics.Rect;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for mapsforge 0.2's MapDatabase: files of the older format (file version below 3).
 * Reads the header ("mapsforge binary OSM", header size, file version, file size, date, bounding
 * box in microdegrees).
 */
public class MapDatabase {

    static final String MAGIC = "mapsforge binary OSM";

    /** version, then min latitude, min longitude, max latitude, max longitude (microdegrees) */
    private int[] info;

    static int[] readHeader(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] magic = new byte[MAGIC.length()];
            in.readFully(magic);
            if (!MAGIC.equals(new String(magic, "US-ASCII"))) {
                throw new IOException("not a mapsforge map file");
            }
            in.readInt();
            int version = in.readInt();
            in.readLong();
            in.readLong();
            return new int[]{version, in.readInt(), in.readInt(), in.readInt(), in.readInt()};
        }
    }

    /** Whether the file is a Mapsforge map of the older format (version 1 or 2). */
    public static boolean isValidMapFile(String path) {
        try {
            int v = readHeader(new File(path))[0];
            return v > 0 && v < 3;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean openFile(String path) {
        try {
            info = readHeader(new File(path));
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
        return new Rect(info[2], info[1], info[4], info[3]);
    }

    public void closeFile() {
        info = null;
    }
}
