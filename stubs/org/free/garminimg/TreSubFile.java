// Stand-in for the garminimg library (JGarminImgParser, org.free.garminimg; not served by Maven Central).
package org.free.garminimg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the garminimg library: the TRE subfile of one map, per the Garmin IMG format: the
 * bounds, the map levels (bits per coordinate, coarsest first) and the subdivisions of each level
 * (centre, half extent, kinds of objects and where their data lies in the RGN subfile).
 */
class TreSubFile extends ImgSubFile {

    /** An area of one level whose objects are stored together in the RGN subfile. */
    static class SubDivision {
        int bits;
        /** 0x10 points, 0x20 indexed points, 0x40 polylines, 0x80 polygons. */
        int kinds;
        /** Its data in the RGN data section: [rgnStart, rgnEnd). */
        int rgnStart, rgnEnd;
        /** Map units. */
        int lonCenter, latCenter, halfWidth, halfHeight;
    }

    int north, east, south, west;
    final List<Integer> levelBits = new ArrayList<>();
    final List<List<SubDivision>> levels = new ArrayList<>();

    TreSubFile(String filename, int fileSize, int blocSize, ImgFileBag fileBag) {
        super(filename, "TRE", fileSize, blocSize, 0, fileBag);
    }

    @Override
    public void init() throws IOException {
        byte[] h = readBytes(0, 0x31);
        north = s24(h, 0x15);
        east = s24(h, 0x18);
        south = s24(h, 0x1B);
        west = s24(h, 0x1E);
        if (h[0x0D] != 0) {
            return; // locked map: its levels are encrypted
        }
        int levelsSize = u32(h, 0x25);
        byte[] lev = readBytes(u32(h, 0x21), levelsSize);
        int n = levelsSize / 4;
        byte[] sub = readBytes(u32(h, 0x29), u32(h, 0x2D));
        List<SubDivision> all = new ArrayList<>();
        int pos = 0;
        for (int i = 0; i < n; i++) {
            int bits = u8(lev, i * 4 + 1);
            int count = u16(lev, i * 4 + 2);
            levelBits.add(bits);
            List<SubDivision> level = new ArrayList<>();
            levels.add(level);
            // the records of the last (most detailed) level have no "next level" field
            int size = i == n - 1 ? 14 : 16;
            for (int j = 0; j < count && pos + size <= sub.length; j++, pos += size) {
                SubDivision sd = new SubDivision();
                sd.bits = bits;
                sd.rgnStart = u24(sub, pos);
                sd.kinds = u8(sub, pos + 3);
                sd.lonCenter = s24(sub, pos + 4);
                sd.latCenter = s24(sub, pos + 7);
                sd.halfWidth = (u16(sub, pos + 10) & 0x7fff) << (24 - bits);
                sd.halfHeight = u16(sub, pos + 12) << (24 - bits);
                level.add(sd);
                all.add(sd);
            }
        }
        // a subdivision's data ends where the next one's begins
        for (int k = 0; k < all.size(); k++) {
            all.get(k).rgnEnd = k + 1 < all.size() ? Math.max(all.get(k).rgnStart, all.get(k + 1).rgnStart) : Integer.MAX_VALUE;
        }
    }

    @Override
    public void fullInit() {
    }

    /**
     * The coarsest level whose unit is no larger than resolution (map units per pixel); the
     * most detailed level when none is that fine.
     */
    int guessLevel(int resolution) {
        for (int i = 0; i < levelBits.size(); i++) {
            if ((1 << (24 - levelBits.get(i))) <= resolution) {
                return i;
            }
        }
        return levelBits.size() - 1;
    }

    void readMap(int minLong, int maxLong, int minLat, int maxLat, int resolution, RgnSubFile rgn, MapListener listener) throws IOException {
        if (levels.isEmpty() || maxLong < west || minLong > east || maxLat < south || minLat > north) {
            return;
        }
        for (SubDivision sd : levels.get(guessLevel(resolution))) {
            if (sd.kinds != 0 && maxLong >= sd.lonCenter - sd.halfWidth && minLong <= sd.lonCenter + sd.halfWidth
                    && maxLat >= sd.latCenter - sd.halfHeight && minLat <= sd.latCenter + sd.halfHeight) {
                rgn.parseSubDivision(sd, listener);
            }
        }
    }
}
