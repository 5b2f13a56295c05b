// Stand-in for the garminimg library (JGarminImgParser, org.free.garminimg; not served by Maven Central).
package org.free.garminimg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the garminimg library: the set of Garmin IMG files of one map, with their joint
 * bounds (24-bit map units), an approximate Google zoom range and the objects of an area.
 */
public class ImgFilesBag {

    private final List<ImgFileBag> files = new ArrayList<>();

    public ImgFilesBag() {
    }

    /**
     * Opens the file and reads its subfile table and TRE bounds; extraReader (may be null) builds
     * readers for other subfiles (e.g. TYP). fullInit reads those subfiles completely.
     */
    public void addFile(File file, boolean fullInit, SubFileReader extraReader) throws IOException {
        ImgFileBag bag = new ImgFileBag(file);
        try {
            bag.open(fullInit, extraReader);
        } catch (IOException e) {
            bag.close();
            throw e;
        }
        files.add(bag);
    }

    public List<ImgFileBag> getFiles() {
        return files;
    }

    public int getMaxLatitude() {
        int v = Integer.MIN_VALUE;
        for (ImgFileBag b : files) v = Math.max(v, b.maxLat);
        return v;
    }

    public int getMinLatitude() {
        int v = Integer.MAX_VALUE;
        for (ImgFileBag b : files) v = Math.min(v, b.minLat);
        return v;
    }

    public int getMaxLongitude() {
        int v = Integer.MIN_VALUE;
        for (ImgFileBag b : files) v = Math.max(v, b.maxLon);
        return v;
    }

    public int getMinLongitude() {
        int v = Integer.MAX_VALUE;
        for (ImgFileBag b : files) v = Math.min(v, b.minLon);
        return v;
    }

    /**
     * {number of 512-pixel tiles the map spans at the first level, Google zoom of that level}.
     * The first level is the widest zoom at which the whole map covers at least one 512-pixel
     * tile (and no wider than what the coarsest TRE level resolves).
     */
    public int[] getAproxGMapslevel() {
        double spanDeg = Math.max(CoordUtils.toWGS84(getMaxLatitude() - getMinLatitude()),
                CoordUtils.toWGS84(getMaxLongitude() - getMinLongitude()));
        if (!(spanDeg > 0)) {
            spanDeg = 360d / (1 << 20);
        }
        int minBits = 24;
        for (ImgFileBag b : files) minBits = Math.min(minBits, b.minBits);
        int zoom = 0;
        while (zoom < 20 && spanDeg / 360d * 256d * (1 << zoom) < 512d) {
            zoom++;
        }
        // A level with n bits resolves about Google zoom n - 8.
        zoom = Math.max(zoom, Math.min(20, Math.max(0, minBits - 8)));
        int tiles = (int) Math.ceil(spanDeg / 360d * 256d * (1 << zoom) / 512d);
        return new int[]{Math.max(1, tiles), zoom};
    }

    /**
     * Hands the objects of the area (map units) to the listener, at the level of each map that
     * fits resolution (map units per pixel).
     */
    public void readMap(int minLong, int maxLong, int minLat, int maxLat, int resolution, MapListener listener) throws IOException {
        for (ImgFileBag b : files) {
            b.readMap(minLong, maxLong, minLat, maxLat, resolution, listener);
        }
    }

    public void clear() {
        for (ImgFileBag b : files) {
            b.close();
        }
        files.clear();
    }
}
