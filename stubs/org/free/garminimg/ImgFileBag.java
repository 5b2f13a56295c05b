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
 * the FAT (subfiles and their blocks) and the TRE subfiles' bounds and zoom levels.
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
                readTre(e);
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
    int readSubFileByte(String name, String type, long position) throws IOException {
        Entry e = entries.get(name + "." + type);
        if (e == null) {
            throw new IOException("no subfile " + name + "." + type);
        }
        int index = (int) (position / blockSize);
        if (index >= e.blocks.size()) {
            throw new IOException("past the end of " + name + "." + type);
        }
        raf.seek((long) e.blocks.get(index) * blockSize + position % blockSize);
        int b = raf.read();
        if (b < 0) {
            throw new IOException("end of file");
        }
        return (b ^ xor) & 0xff;
    }

    private int readInt(Entry e, long pos, int bytes) throws IOException {
        int v = 0;
        for (int i = 0; i < bytes; i++) {
            v |= readSubFileByte(e.name, e.type, pos + i) << (8 * i);
        }
        return v;
    }

    /** Bounds (24-bit map units) and levels of a TRE subfile. */
    private void readTre(Entry e) throws IOException {
        int north = (readInt(e, 0x15, 3) << 8) >> 8;
        int east = (readInt(e, 0x18, 3) << 8) >> 8;
        int south = (readInt(e, 0x1B, 3) << 8) >> 8;
        int west = (readInt(e, 0x1E, 3) << 8) >> 8;
        maxLat = Math.max(maxLat, north);
        minLat = Math.min(minLat, south);
        maxLon = Math.max(maxLon, east);
        minLon = Math.min(minLon, west);
        int levelsOffset = readInt(e, 0x21, 4);
        int levelsSize = readInt(e, 0x25, 4);
        for (int i = 0; i + 4 <= levelsSize && i < 64; i += 4) {
            int bits = readSubFileByte(e.name, e.type, levelsOffset + i + 1);
            if (bits > 0 && bits <= 24) {
                minBits = Math.min(minBits, bits);
                maxBits = Math.max(maxBits, bits);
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
