/*
 * Loads the whole stream into memory, checks the FIT header, then walks the messages while keeping
 * a table of local message definitions and the last full timestamp. Definition messages fill the
 * table; data messages and compressed-timestamp headers are decoded against it by readData, which
 * moves pos past every field. The Track is created from the first point, so its date is that
 * point's time, and every point goes into its current segment.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Reads the positions of a FIT activity file (record messages: latitude, longitude, altitude,
 * timestamp) into a track with one segment. Records without a position are skipped; a file that
 * is not FIT, or holds no positions, gives null.
 */
public class FitReader {
    private static final int MSG_RECORD = 20;
    private static final int FIELD_LAT = 0;
    private static final int FIELD_LON = 1;
    private static final int FIELD_ALTITUDE = 2;
    private static final int FIELD_ENHANCED_ALTITUDE = 78;
    private static final int FIELD_TIMESTAMP = 253;
    /** Seconds from the Unix epoch to the FIT epoch (1989-12-31 00:00 UTC). */
    private static final long FIT_EPOCH = 631065600L;
    /**
     * Turns a signed 32-bit semicircle value into degrees: 2^30 semicircles give 2^30 × 180 / 2^31
     * = 90°.
     */
    private static final double SEMICIRCLE = 180.0 / 2147483648.0;

    /** Layout of a local message type, from its definition message. */
    private static final class Definition {
        boolean bigEndian;
        int global;
        int[] fieldNums;
        int[] fieldSizes;
        int devSize;
    }

    /**
     * Indexed by the low four bits of a record header; an entry is replaced whenever a new
     * definition for that local type arrives.
     */
    private final Definition[] definitions = new Definition[16];
    /**
     * Seconds since the FIT epoch; set by any 4-byte timestamp field and advanced by compressed
     * headers.
     */
    private long lastTimestamp;
    private byte[] data;
    private int pos;

    public FitReader() {
    }

    public Track read(InputStream is) {
        try {
            data = readAll(is);
        } catch (IOException e) {
            return null;
        }
        if (data.length < 12) return null;
        int headerSize = data[0] & 0xFF;
        if (headerSize < 12 || data[8] != '.' || data[9] != 'F' || data[10] != 'I' || data[11] != 'T') return null;
        // Bytes 4 to 7 hold the little-endian data size; the end is capped at the file length, so
        // a short file is read only as far as it goes and bytes past the data block are not
        // parsed.
        long dataSize = (data[4] & 0xFFL) | (data[5] & 0xFFL) << 8 | (data[6] & 0xFFL) << 16 | (data[7] & 0xFFL) << 24;
        int end = (int) Math.min(data.length, headerSize + dataSize);
        pos = headerSize;
        Track track = null;
        PolylineShape segment = null;
        try {
            while (pos < end) {
                int header = data[pos++] & 0xFF;
                if ((header & 0x80) != 0) {
                    // compressed timestamp header: a data message with a 5-bit time offset
                    int local = (header >> 5) & 0x03;
                    int offset = header & 0x1F;
                    // The offset replaces the low five bits of the last timestamp, adding 32 when
                    // it rolled over: last 1000 (low bits 8) with offset 3 gives 992 + 3 + 32 =
                    // 1027.
                    long ts = (lastTimestamp & ~0x1FL) + offset;
                    if (offset < (lastTimestamp & 0x1F)) ts += 0x20;
                    lastTimestamp = ts;
                    TrackPoint p = readData(definitions[local]);
                    if (p != null) {
                        if (track == null) {
                            track = new Track(new Date(p.time));
                            segment = track.getCurrentSegment();
                        }
                        segment.addPoint(p, true);
                    }
                } else if ((header & 0x40) != 0) {
                    // Bit 5 marks a definition that also lists developer fields.
                    readDefinition(header & 0x0F, (header & 0x20) != 0);
                } else {
                    TrackPoint p = readData(definitions[header & 0x0F]);
                    if (p != null) {
                        if (track == null) {
                            track = new Track(new Date(p.time));
                            segment = track.getCurrentSegment();
                        }
                        segment.addPoint(p, true);
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
            // truncated file or a data message without definition: keep what was read
        }
        return track;
    }

    private void readDefinition(int local, boolean developer) {
        Definition d = new Definition();
        // Layout: reserved byte, architecture (1 means big-endian), two-byte global number, field
        // count, then three bytes per field: number, size, base type.
        pos++; // reserved
        d.bigEndian = data[pos++] == 1;
        d.global = d.bigEndian ? ((data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF)) : ((data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8);
        pos += 2;
        int n = data[pos++] & 0xFF;
        d.fieldNums = new int[n];
        d.fieldSizes = new int[n];
        for (int i = 0; i < n; i++) {
            d.fieldNums[i] = data[pos] & 0xFF;
            d.fieldSizes[i] = data[pos + 1] & 0xFF;
            pos += 3;
        }
        if (developer) {
            int m = data[pos++] & 0xFF;
            for (int i = 0; i < m; i++) {
                // Developer fields are only skipped, so just their sizes are summed.
                d.devSize += data[pos + 1] & 0xFF;
                pos += 3;
            }
        }
        definitions[local] = d;
    }

    /** Reads one data message; a record with a position gives its point. */
    private TrackPoint readData(Definition d) {
        // 0x7FFFFFFF is FIT's invalid value for these fields, so it also marks a position that
        // never arrived.
        long lat = 0x7FFFFFFFL;
        long lon = 0x7FFFFFFFL;
        double altitude = Double.NaN;
        for (int i = 0; i < d.fieldNums.length; i++) {
            int size = d.fieldSizes[i];
            int num = d.fieldNums[i];
            // Fields of other messages are read only when they are timestamps; everything else is
            // skipped by its size.
            if (d.global == MSG_RECORD || num == FIELD_TIMESTAMP) {
                long v = readUnsigned(size, d.bigEndian);
                if (num == FIELD_TIMESTAMP && size == 4 && v != 0xFFFFFFFFL) {
                    lastTimestamp = v;
                } else if (d.global == MSG_RECORD) {
                    if (num == FIELD_LAT && size == 4) lat = v;
                    else if (num == FIELD_LON && size == 4) lon = v;
                    else if (num == FIELD_ALTITUDE && size == 2 && v != 0xFFFFL && Double.isNaN(altitude)) altitude = v / 5.0 - 500.0;
                    else if (num == FIELD_ENHANCED_ALTITUDE && size == 4 && v != 0xFFFFFFFFL) altitude = v / 5.0 - 500.0;
                }
            }
            pos += size;
        }
        pos += d.devSize;
        if (d.global != MSG_RECORD || lat == 0x7FFFFFFFL || lon == 0x7FFFFFFFL) return null;
        // Casting to int restores the sign of the raw 32-bit value before scaling.
        double latDeg = (int) lat * SEMICIRCLE;
        double lonDeg = (int) lon * SEMICIRCLE;
        // Milliseconds since the Unix epoch, from the last timestamp seen, even when it came from
        // an earlier message.
        long time = (lastTimestamp + FIT_EPOCH) * 1000L;
        return new TrackPoint(lonDeg, latDeg, Double.isNaN(altitude) ? 0f : (float) altitude, time);
    }

    /** Value of the field at pos (pos is not moved); fields wider than 8 bytes give 0. */
    private long readUnsigned(int size, boolean bigEndian) {
        if (size > 8) return 0;
        long v = 0;
        for (int i = 0; i < size; i++) {
            int b = data[pos + i] & 0xFF;
            if (bigEndian) v = (v << 8) | b;
            else v |= (long) b << (8 * i);
        }
        return v;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
