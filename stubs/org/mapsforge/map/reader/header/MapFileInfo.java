package org.mapsforge.map.reader.header;

/**
 * Stand-in for mapsforge 0.3's MapFileInfo: the header values of a map file.
 */
public class MapFileInfo {

    /** Bounds in microdegrees. */
    public static class BoundingBox {
        public final int minLatitudeE6;
        public final int minLongitudeE6;
        public final int maxLatitudeE6;
        public final int maxLongitudeE6;

        public BoundingBox(int minLatitudeE6, int minLongitudeE6, int maxLatitudeE6, int maxLongitudeE6) {
            this.minLatitudeE6 = minLatitudeE6;
            this.minLongitudeE6 = minLongitudeE6;
            this.maxLatitudeE6 = maxLatitudeE6;
            this.maxLongitudeE6 = maxLongitudeE6;
        }
    }

    public final int fileVersion;
    public final long fileSize;
    public final long mapDate;
    public final BoundingBox boundingBox;

    public MapFileInfo(int fileVersion, long fileSize, long mapDate, BoundingBox boundingBox) {
        this.fileVersion = fileVersion;
        this.fileSize = fileSize;
        this.mapDate = mapDate;
        this.boundingBox = boundingBox;
    }
}
