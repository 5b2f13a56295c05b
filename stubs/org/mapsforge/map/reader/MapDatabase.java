package org.mapsforge.map.reader;

import org.mapsforge.map.reader.header.FileOpenResult;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.reader.header.MapFileInfo;

import java.io.File;

/**
 * Stand-in for mapsforge 0.3's MapDatabase: opens a Mapsforge binary map file through the served
 * reader (org.mapsforge.map.reader.MapFile), whose header it hands out.
 */
public class MapDatabase {

    private File file;
    private MapFile mapFile;

    public MapDatabase() {
    }

    public FileOpenResult openFile(File file) {
        closeFile();
        try {
            mapFile = new MapFile(file);
            this.file = file;
            return FileOpenResult.SUCCESS;
        } catch (MapFileException e) {
            return new FileOpenResult(e.getMessage());
        }
    }

    public boolean hasOpenFile() {
        return mapFile != null;
    }

    public File getFile() {
        return file;
    }

    /** The open file, read by the served reader. */
    public MapFile getMapFile() {
        return mapFile;
    }

    public MapFileInfo getMapFileInfo() {
        return mapFile == null ? null : mapFile.getMapFileInfo();
    }

    public void closeFile() {
        if (mapFile != null) {
            mapFile.close();
        }
        mapFile = null;
        file = null;
    }
}
