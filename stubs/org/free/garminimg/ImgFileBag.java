// Stand-in for the garminimg library (JGarminImgParser, org.free.garminimg; not served by Maven Central).
package org.free.garminimg;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the garminimg library: one Garmin IMG file. Reads the header (XOR key, block size),
 * the FAT (subfiles and their blocks), the TRE subfiles (bounds, levels, subdivisions) and the
 * RGN subfiles' headers; readMap hands the objects of an area to a MapListener.
 */
public class ImgFileBag {

    /** Blocks and size of one subfile. */
    static class Entry {
        final String name;
        final String type;
        int size;
        final List<Integer> blocks = new ArrayList<>();

        Entry(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    private final File file;
    private RandomAccessFile raf;
    private int xor;
    private int blockSize;
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final List<ImgSubFile> subFiles = new ArrayList<>();
    /** TRE and RGN subfiles by map name (a file may hold several maps). */
    private final Map<String, TreSubFile> tres = new LinkedHashMap<>();
    private final Map<String, RgnSubFile> rgns = new LinkedHashMap<>();

    int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
    /** Smallest and largest bits-per-coordinate of the TRE levels (Garmin resolution). */
    int minBits = 24, maxBits = 0;

    public ImgFileBag(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public List<ImgSubFile> getSubFiles() {
        return subFiles;
    }

    void open(boolean fullInit, SubFileReader extraReader) throws IOException {
        raf = new RandomAccessFile(file, "r");
        byte[] header = new byte[512];
        raf.readFully(header);
        xor = header[0] & 0xff;
        for (int i = 0; i < header.length; i++) {
            header[i] ^= (byte) xor;
        }
        if (!"DSKIMG".equals(new String(header, 0x10, 6, "US-ASCII"))) {
            throw new IOException("not a Garmin IMG file: " + file);
        }
        blockSize = 1 << ((header[0x61] & 0xff) + (header[0x62] & 0xff));
        long fatStart = (header[0x40] & 0xff) * 512L;
        long firstData = raf.length();
        byte[] fat = new byte[512];
        for (long pos = fatStart; pos + 512 <= firstData; pos += 512) {
            raf.seek(pos);
            raf.readFully(fat);
            for (int i = 0; i < fat.length; i++) {
                fat[i] ^= (byte) xor;
            }
            if (fat[0] != 1) {
                if (pos > fatStart) {
                    break;
                }
                continue;
            }
            String name = new String(fat, 1, 8, "US-ASCII").trim();
            String type = new String(fat, 9, 3, "US-ASCII").trim();
            if (name.isEmpty() || type.isEmpty()) {
                continue;
            }
            String key = name + "." + type;
            Entry e = entries.get(key);
            int part = u16(fat, 0x10);
            if (e == null) {
                e = new Entry(name, type);
                entries.put(key, e);
            }
            if (part == 0) {
                e.size = (int) (u16(fat, 0x0C) | ((long) u16(fat, 0x0E) << 16));
            }
            for (int i = 0x20; i + 1 < 512; i += 2) {
                int b = u16(fat, i);
                if (b == 0xffff) {
                    break;
                }
                e.blocks.add(b);
                firstData = Math.min(firstData, (long) b * blockSize);
            }
        }
        for (Entry e : entries.values()) {
            if ("TRE".equalsIgnoreCase(e.type)) {
                TreSubFile tre = new TreSubFile(e.name, e.size, blockSize, this);
                tre.init();
                tres.put(e.name, tre);
                maxLat = Math.max(maxLat, tre.north);
                minLat = Math.min(minLat, tre.south);
                maxLon = Math.max(maxLon, tre.east);
                minLon = Math.min(minLon, tre.west);
                for (int bits : tre.levelBits) {
                    if (bits > 0 && bits <= 24) {
                        minBits = Math.min(minBits, bits);
                        maxBits = Math.max(maxBits, bits);
                    }
                }
            } else if ("RGN".equalsIgnoreCase(e.type)) {
                RgnSubFile rgn = new RgnSubFile(e.name, e.size, blockSize, this);
                rgn.init();
                rgns.put(e.name, rgn);
            }
            if (extraReader != null) {
                ImgSubFile sf = extraReader.parse(e.name, e.type, e.size, blockSize, 0, this);
                if (sf != null) {
                    sf.init();
                    if (fullInit) {
                        sf.fullInit();
                    }
                    subFiles.add(sf);
                }
            }
        }
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    /** One byte of a subfile, at a position of the subfile. */
    synchronized int readSubFileByte(String name, String type, long position) throws IOException {
        return readSubFileBytes(name, type, position, 1)[0] & 0xff;
    }

    /** len bytes of a subfile from a position of the subfile, block by block. */
    synchronized byte[] readSubFileBytes(String name, String type, long position, int len) throws IOException {
        Entry e = entries.get(name + "." + type);
        if (e == null) {
            throw new IOException("no subfile " + name + "." + type);
        }
        byte[] res = new byte[len];
        int done = 0;
        while (done < len) {
            long pos = position + done;
            int index = (int) (pos / blockSize);
            if (index >= e.blocks.size()) {
                throw new IOException("past the end of " + name + "." + type);
            }
            int inBlock = (int) (pos % blockSize);
            int n = Math.min(len - done, blockSize - inBlock);
            raf.seek((long) e.blocks.get(index) * blockSize + inBlock);
            raf.readFully(res, done, n);
            done += n;
        }
        for (int i = 0; i < len; i++) {
            res[i] ^= (byte) xor;
        }
        return res;
    }

    /**
     * The points, polylines and polygons of the area (map units) at the level that fits
     * resolution (map units per pixel), of every map of the file.
     */
    public void readMap(int minLong, int maxLong, int minLat, int maxLat, int resolution, MapListener listener) throws IOException {
        for (Map.Entry<String, TreSubFile> t : tres.entrySet()) {
            RgnSubFile rgn = rgns.get(t.getKey());
            if (rgn != null) {
                t.getValue().readMap(minLong, maxLong, minLat, maxLat, resolution, rgn, listener);
            }
        }
    }

    public void close() {
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException ignored) {
            }
            raf = null;
        }
    }
}
