package org.mapsforge.map.reader;

import org.mapsforge.map.reader.header.FileOpenResult;
import org.mapsforge.map.reader.header.MapFileInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for mapsforge 0.3's MapDatabase: opens a Mapsforge binary map file and reads its
 * header ("mapsforge binary OSM", header size, file version, file size, date, bounding box in
 * microdegrees).
 */
public class MapDatabase {

    static final String MAGIC = "mapsforge binary OSM";

    private File file;
    private MapFileInfo mapFileInfo;

    public MapDatabase() {
    }

    /** The header of the file; throws IOException when it is not a Mapsforge map. */
    public static MapFileInfo readHeader(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] magic = new byte[MAGIC.length()];
            in.readFully(magic);
            if (!MAGIC.equals(new String(magic, "US-ASCII"))) {
                throw new IOException("not a mapsforge map file");
            }
            in.readInt();
            int version = in.readInt();
            long size = in.readLong();
            long date = in.readLong();
            int minLat = in.readInt(), minLon = in.readInt(), maxLat = in.readInt(), maxLon = in.readInt();
            return new MapFileInfo(version, size, date, new MapFileInfo.BoundingBox(minLat, minLon, maxLat, maxLon));
        }
    }

    public FileOpenResult openFile(File file) {
        try {
            mapFileInfo = readHeader(file);
            this.file = file;
            return FileOpenResult.SUCCESS;
        } catch (IOException e) {
            return new FileOpenResult(e.getMessage());
        }
    }

    public boolean hasOpenFile() {
        return file != null;
    }

    public File getFile() {
        return file;
    }

    public MapFileInfo getMapFileInfo() {
        return mapFileInfo;
    }

    public void closeFile() {
        file = null;
        mapFileInfo = null;
    }
}
