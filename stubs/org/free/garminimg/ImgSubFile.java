// Stand-in for the garminimg library (JGarminImgParser, org.free.garminimg; not served by Maven Central).
package org.free.garminimg;

import java.io.IOException;

/**
 * Stand-in for the garminimg library: one subfile (TRE, RGN, LBL, TYP...) inside an IMG file.
 * Positions given to seek() are positions in the subfile; they are mapped through the subfile's
 * blocks to the IMG file, and every byte is XOR-ed with the file's key.
 */
public abstract class ImgSubFile {

    /** Read position of one reader of the subfile. */
    public static class FileContext {
        long position;
    }

    public final String filename;
    public final String filetype;
    public final int fileSize;
    public final int blocSize;
    public final int initialOffset;
    public final ImgFileBag fileBag;

    public ImgSubFile(String filename, String filetype, int fileSize, int blocSize, int initialOffset, ImgFileBag fileBag) {
        this.filename = filename;
        this.filetype = filetype;
        this.fileSize = fileSize;
        this.blocSize = blocSize;
        this.initialOffset = initialOffset;
        this.fileBag = fileBag;
    }

    /** Reads the header. */
    public abstract void init() throws IOException;

    /** Reads the rest (after init). */
    public abstract void fullInit() throws IOException;

    public void superInit(FileContext context) throws IOException {
        context.position = initialOffset;
    }

    public void seek(long position, FileContext context) throws IOException {
        context.position = position;
    }

    public int readByte(FileContext context) throws IOException {
        int b = fileBag.readSubFileByte(filename, filetype, context.position);
        context.position++;
        return b;
    }

    public int readInt16(FileContext context) throws IOException {
        int lo = readByte(context);
        int hi = readByte(context);
        return lo | (hi << 8);
    }

    public int readInt24(FileContext context) throws IOException {
        int v = readByte(context) | (readByte(context) << 8) | (readByte(context) << 16);
        return (v << 8) >> 8;
    }

    /** len bytes of the subfile from a position of the subfile. */
    protected byte[] readBytes(long position, int len) throws IOException {
        return fileBag.readSubFileBytes(filename, filetype, position, len);
    }

    static int u8(byte[] b, int off) {
        return b[off] & 0xff;
    }

    static int u16(byte[] b, int off) {
        return u8(b, off) | (u8(b, off + 1) << 8);
    }

    static int s16(byte[] b, int off) {
        return (short) u16(b, off);
    }

    static int u24(byte[] b, int off) {
        return u16(b, off) | (u8(b, off + 2) << 16);
    }

    static int s24(byte[] b, int off) {
        return (u24(b, off) << 8) >> 8;
    }

    static int u32(byte[] b, int off) {
        return u24(b, off) | (u8(b, off + 3) << 24);
    }

    public long readUInt32(FileContext context) throws IOException {
        long v = 0;
        for (int i = 0; i < 4; i++) {
            v |= ((long) readByte(context)) << (8 * i);
        }
        return v;
    }
}
