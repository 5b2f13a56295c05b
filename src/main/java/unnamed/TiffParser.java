/*
 * Parses a classic TIFF by reading the 8-byte header for the byte order, the 42 marker and the
 * first directory offset, then following the chain of directory offsets. The values of each
 * 12-byte entry are decoded into doubles, or into text for ASCII entries, and stored in a
 * TiffDirectory. getDirectories returns the list that parse fills.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the image file directories of a (classic, 32-bit offset) TIFF file.
 */
public class TiffParser {

    private final List<TiffDirectory> directories = new ArrayList<>();

    public List<TiffDirectory> getDirectories() {
        return directories;
    }

    /**
     * Byte size of one value for each TIFF field type code, indexed by code; index 0 is unused.
     */
    private static final int[] TYPE_SIZE = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

    /** The directories of the file; throws IllegalArgumentException when it is not a TIFF. */
    public static TiffParser parse(FileByteSource src) {
        TiffParser p = new TiffParser();
        try {
            byte[] head = src.read(0, 8);
            if (head.length < 8) throw new IllegalArgumentException("not a TIFF file");
            // Any first byte other than 'I' is taken as big-endian.
            ByteOrder order = head[0] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
            ByteBuffer hb = ByteBuffer.wrap(head).order(order);
            if (hb.getShort(2) != 42) throw new IllegalArgumentException("not a TIFF file");
            // Offsets are unsigned 32-bit values, hence the mask into a long.
            long ifd = hb.getInt(4) & 0xffffffffL;
            int guard = 0;
            // An offset of 0 ends the chain, and at most 64 directories are read, so an offset
            // chain that loops back cannot run for ever.
            while (ifd != 0 && guard++ < 64) {
                ByteBuffer cb = ByteBuffer.wrap(src.read(ifd, 2)).order(order);
                int n = cb.getShort(0) & 0xffff;
                // The 4 bytes after the entries hold the offset of the next directory.
                ByteBuffer eb = ByteBuffer.wrap(src.read(ifd + 2, n * 12 + 4)).order(order);
                TiffDirectory dir = new TiffDirectory();
                for (int i = 0; i < n; i++) {
                    int base = i * 12;
                    int tag = eb.getShort(base) & 0xffff;
                    int type = eb.getShort(base + 2) & 0xffff;
                    long count = eb.getInt(base + 4) & 0xffffffffL;
                    // Unknown type codes and counts above 2^20 skip the entry, which bounds the
                    // size computed next.
                    if (type <= 0 || type >= TYPE_SIZE.length || count > 1 << 20) continue;
                    int size = (int) (TYPE_SIZE[type] * count);
                    // Values of 4 bytes or fewer sit inline in the entry's offset field, and
                    // larger ones are read from that offset; two SHORTs (4 bytes) are inline, but
                    // three are not.
                    ByteBuffer vb = size <= 4
                            ? ByteBuffer.wrap(eb.array(), base + 8, 4).slice().order(order)
                            : ByteBuffer.wrap(src.read(eb.getInt(base + 8) & 0xffffffffL, size)).order(order);
                    if (type == 2) {
                        byte[] b = new byte[Math.min(size, vb.remaining())];
                        vb.get(b);
                        // ASCII values end in NUL bytes; removing them leaves the bare text.
                        dir.putText(tag, new String(b, "ISO-8859-1").replace("\0", ""));
                        continue;
                    }
                    double[] v = new double[(int) count];
                    for (int k = 0; k < count; k++) {
                        switch (type) {
                            case 1: case 7: v[k] = vb.get(k) & 0xff; break;
                            case 6: v[k] = vb.get(k); break;
                            case 3: v[k] = vb.getShort(k * 2) & 0xffff; break;
                            case 8: v[k] = vb.getShort(k * 2); break;
                            case 4: v[k] = vb.getInt(k * 4) & 0xffffffffL; break;
                            case 9: v[k] = vb.getInt(k * 4); break;
                            // A RATIONAL is a numerator over a denominator, both unsigned 32-bit;
                            // a zero denominator gives infinity or NaN.
                            case 5: v[k] = (vb.getInt(k * 8) & 0xffffffffL) / (double) (vb.getInt(k * 8 + 4) & 0xffffffffL); break;
                            case 10: v[k] = vb.getInt(k * 8) / (double) vb.getInt(k * 8 + 4); break;
                            case 11: v[k] = vb.getFloat(k * 4); break;
                            case 12: v[k] = vb.getDouble(k * 8); break;
                            default: break;
                        }
                    }
                    dir.put(tag, v);
                }
                p.directories.add(dir);
                ifd = eb.getInt(n * 12) & 0xffffffffL;
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return p;
    }
}
