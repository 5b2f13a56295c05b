// Stand-in for the garminimg library (JGarminImgParser, org.free.garminimg; not served by Maven Central).
package org.free.garminimg;

import java.io.IOException;

/**
 * Stand-in for the garminimg library: the RGN subfile of one map, per the Garmin IMG format: the
 * points, indexed points, polylines and polygons of a subdivision, their coordinates relative to
 * the subdivision's centre in units of its level, the polylines' and polygons' points as a
 * bitstream of deltas.
 */
class RgnSubFile extends ImgSubFile {

    private static final int[] KINDS = {0x10, 0x20, 0x40, 0x80};

    private int dataOffset, dataSize;

    RgnSubFile(String filename, int fileSize, int blocSize, ImgFileBag fileBag) {
        super(filename, "RGN", fileSize, blocSize, 0, fileBag);
    }

    @Override
    public void init() throws IOException {
        byte[] h = readBytes(0, 0x1D);
        dataOffset = u32(h, 0x15);
        dataSize = u32(h, 0x19);
    }

    @Override
    public void fullInit() {
    }

    void parseSubDivision(TreSubFile.SubDivision sd, MapListener listener) throws IOException {
        int end = Math.min(sd.rgnEnd, dataSize);
        if (end <= sd.rgnStart) {
            return;
        }
        byte[] d = readBytes(dataOffset + sd.rgnStart, end - sd.rgnStart);
        int n = Integer.bitCount(sd.kinds & 0xf0);
        // the first kind follows a table of 16-bit pointers to the others
        int[] starts = new int[n + 1];
        starts[0] = 2 * (n - 1);
        for (int k = 1; k < n; k++) {
            starts[k] = u16(d, 2 * (k - 1));
        }
        starts[n] = d.length;
        int k = 0;
        for (int kind : KINDS) {
            if ((sd.kinds & kind) == 0) {
                continue;
            }
            int from = starts[k], to = Math.min(starts[k + 1], d.length);
            k++;
            if (kind == 0x10 || kind == 0x20) {
                readPoints(d, from, to, sd, kind == 0x20, listener);
            } else {
                readPolys(d, from, to, sd, kind == 0x40, listener);
            }
        }
    }

    private static void readPoints(byte[] d, int pos, int end, TreSubFile.SubDivision sd, boolean indexed, MapListener listener) {
        int shift = 24 - sd.bits;
        while (pos + 8 <= end) {
            int type = u8(d, pos);
            boolean hasSubType = (u24(d, pos + 1) & 0x800000) != 0;
            int lon = sd.lonCenter + (s16(d, pos + 4) << shift);
            int lat = sd.latCenter + (s16(d, pos + 6) << shift);
            pos += 8;
            int subType = 0;
            if (hasSubType) {
                if (pos >= end) {
                    return;
                }
                subType = u8(d, pos++);
            }
            listener.addPoint(type, subType, lon, lat, indexed);
        }
    }

    private static void readPolys(byte[] d, int pos, int end, TreSubFile.SubDivision sd, boolean line, MapListener listener) {
        int shift = 24 - sd.bits;
        while (pos + 10 <= end) {
            int t = u8(d, pos);
            int type = line ? t & 0x3f : t & 0x7f;
            boolean extraBit = (u24(d, pos + 1) & 0x400000) != 0;
            int lon = sd.lonCenter + (s16(d, pos + 4) << shift);
            int lat = sd.latCenter + (s16(d, pos + 6) << shift);
            pos += 8;
            int len;
            if ((t & 0x80) != 0) {
                len = u16(d, pos);
                pos += 2;
            } else {
                len = u8(d, pos++);
            }
            if (pos >= end) {
                return;
            }
            int info = u8(d, pos++);
            len = Math.min(len, end - pos);
            BitReader br = new BitReader(d, pos, len);
            pos += len;

            int xBits = bitsFor(info & 0x0f), yBits = bitsFor(info >> 4);
            boolean xSame = br.get(1) == 1, xNeg = xSame && br.get(1) == 1;
            boolean ySame = br.get(1) == 1, yNeg = ySame && br.get(1) == 1;
            if (!xSame) xBits++;
            if (!ySame) yBits++;
            if (extraBit) br.get(1);
            int[] lons = new int[16], lats = new int[16];
            int count = 0;
            lons[count] = lon;
            lats[count++] = lat;
            int perPoint = xBits + yBits + (extraBit ? 1 : 0);
            while (br.remaining() >= perPoint) {
                int dx = xSame ? (xNeg ? -br.get(xBits) : br.get(xBits)) : br.signed(xBits);
                int dy = ySame ? (yNeg ? -br.get(yBits) : br.get(yBits)) : br.signed(yBits);
                if (extraBit) br.get(1);
                lon += dx << shift;
                lat += dy << shift;
                if (count == lons.length) {
                    lons = java.util.Arrays.copyOf(lons, count * 2);
                    lats = java.util.Arrays.copyOf(lats, count * 2);
                }
                lons[count] = lon;
                lats[count++] = lat;
            }
            listener.addPoly(type, lons, lats, count, line);
        }
    }

    /** Bits of a delta from its 4-bit base (without the sign bit). */
    private static int bitsFor(int base) {
        return base <= 9 ? base + 2 : 2 * base - 7;
    }

    /** Bits of a bitstream, least significant bit of each byte first. */
    private static class BitReader {
        private final byte[] d;
        private final int end;
        private int bit;

        BitReader(byte[] d, int start, int len) {
            this.d = d;
            this.bit = start * 8;
            this.end = (start + len) * 8;
        }

        int remaining() {
            return end - bit;
        }

        int get(int n) {
            int v = 0;
            for (int i = 0; i < n && bit < end; i++, bit++) {
                v |= ((d[bit >> 3] >> (bit & 7)) & 1) << i;
            }
            return v;
        }

        /**
         * A delta with its own sign (two's complement over n bits); the sign bit alone means the
         * delta goes on in the next n bits.
         */
        int signed(int n) {
            int sign = 1 << (n - 1);
            int carry = 0;
            int v = get(n);
            while (v == sign && remaining() >= n) {
                carry += sign - 1;
                v = get(n);
            }
            return v < sign ? carry + v : v - (sign << 1) - carry;
        }
    }
}
