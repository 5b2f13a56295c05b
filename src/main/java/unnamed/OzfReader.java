/*
 * Reads a tiled image file whose pixels are zlib-compressed palette indices. open parses the
 * little-endian header and per-entry index once by seeking through the file. Each Tile then finds
 * one sub-tile through an offset table, inflates it, maps the indices through its 1024-byte color
 * table into ARGB and flips the rows. The file pointer and the single Inflater are shared by all
 * tiles, so decoding locks on the reader.
 */
package unnamed;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.Inflater;

public class OzfReader extends RandomAccessFile {

    public final Inflater inflater = new Inflater();

    public int tileCols;
    public int tileRows;
    public boolean loaded;
    public int tileSize;
    /**
     * Filled by readIndex and cleared by unload; decodeBitmap needs the offsets set there.
     */
    public Tile[] tiles;

    public static Inflater getInflater(OzfReader ozfReader) {
        return ozfReader.inflater;
    }

    public static long readOffset(OzfReader ozfReader) throws IOException{
        return ozfReader.readUInt32();
    }

    public OzfReader(File file) throws FileNotFoundException {
        super(file, "r");
    }
    public void open() throws IOException {
        // init index
        readIndex();
        loaded = true;
    }

    /**
     * Little-endian: the bytes 01 02 00 00 give 0x0201 = 513.
     */
    public final int readInt32() throws IOException {
        int ch1 = this.read();
        int ch2 = this.read();
        int ch3 = this.read();
        int ch4 = this.read();
        return (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + ch1;
    }

    public final long readUInt32() throws IOException {
        // Masks to 32 bits so large values stay positive: four 0xFF bytes give 4294967295 instead
        // of -1.
        return readInt32() & 0xFFFFFFFFL;
    }


    /**
     * Reads strictly in file order, so unused header fields must still be consumed to keep later
     * fields aligned.
     */
    public final void readIndex() throws IOException {
        seek(0);
        if (readUInt16() != 30584) {
            throw new IOException("No ozf2 file");
        }

        readInt32(); // unknown
        tileSize = readUInt16();
        readUInt16(); // unknown

        readInt32(); // unknown
        readInt32(); // unknown
        tileCols = readInt32();
        tileRows = readInt32();
        readUInt16(); // unknown
        readUInt16(); // unknown
        readInt32(); // unknown
        readInt32(); // unknown
        readInt32(); // unknown
        readInt32(); // unknown
        readInt32(); // unknown
        readInt32(); // unknown
        readInt32(); // unknown
        int numTiles = readUInt16();

        tiles = new Tile[numTiles];

        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = new Tile();
            // One float scale per entry, stored as its raw 32-bit pattern.
            tiles[i].scale = Float.intBitsToFloat(readInt32());
        }

        // seek to end of file, minus 4
        seek(length() - 4);
        // rel. pos. at end
        seek(readUInt32());

        // table of offsets
        for (Tile tile : tiles) {
            // Offsets are read one after another from the table, in the same order as the scales
            // above.
            tile.offset = readOffset(this);
        }

        // each entry: x, y, width, height, then a 1024 byte color table
        for (Tile tile : tiles) {
            seek(tile.offset);
            tile.tileX = readInt32();
            tile.tileY = readInt32();
            tile.width = readUInt16();
            tile.height = readUInt16();
            Tile.setData(tile,new byte[0x400]);
            read(Tile.getData(tile));
        }
    }


    /**
     * Little-endian 16-bit value in the range 0 to 65535.
     */
    public final int readUInt16() throws IOException {
        int ch1 = this.read();
        int ch2 = this.read();
        return (ch2 << 8) + ch1;
    }

    /**
     * Drops the index but leaves the file open; open must run again before decoding.
     */
    public void unload() {
        loaded = false;
        tiles = null;
    }

    public class Tile {
        public long offset;
        public byte[] data;
        public int tileX;
        public int tileY;
        public int width;
        public int height;
        public float scale;

        public static byte[] getData(Tile tile) {
            return tile.data;
        }

        public static long getOffset(Tile tile) {
            return tile.offset;
        }

        public static void setData(Tile tile, byte[] data) {
            tile.data = data;
        }

        public static void setOffset(Tile tile, long offset) {
            tile.offset = offset;
        }

        /**
         * Also locks the reader, because the seek position and the inflater are shared with every
         * other tile. x and y index a grid bounded by width and height, and points outside it
         * return null. The table holds consecutive 32-bit offsets, so reading the one for (x, y)
         * and the next gives the start and end of the compressed bytes: with width 3, x=1 and y=2,
         * the index is 7, which is 28 bytes past the fixed skip. Read or offset errors return null
         * rather than throwing.
         */
        public synchronized Bitmap decodeBitmap(int x, int y) throws IOException {
            synchronized (OzfReader.this) {
            long curOffset = offset;
            // Zero is the field's default until readIndex sets it, and it is rejected.
            if (curOffset == 0) {
                throw new IOException("offset == 0");
            }

            if (x < 0 || y < 0 || x >= width || y >= height) {
                return null;
            }

            byte[] jpegData;
            try {
                seek(curOffset);

                skipBytes(4 * (y * width + x) + 0x40c);
                long jpegOffset = readOffset(OzfReader.this);
                long nextTileOffset = readOffset(OzfReader.this);

                if (jpegOffset > nextTileOffset || nextTileOffset > length()) {
                    throw new IOException("invalid tile offset");
                }
                jpegData = new byte[(int) (nextTileOffset - jpegOffset)];
                seek(jpegOffset);
                read(jpegData);
            } catch (IOException e) {
                return null;
            }

            // inflate compressed image data
            inflater.reset();
            inflater.setInput(jpegData);
            try {
                // Each inflated byte is one palette index, and a full tile needs tileSize*tileSize
                // of them; any exception, such as output shorter than a full tile, returns null.
                int tileBytes = tileSize * tileSize;
                byte[] imPaletteMap = new byte[tileBytes];
                int numBytesInflated = inflater.inflate(imPaletteMap);
                inflater.reset();

                int[] array = new int[numBytesInflated];
                int row = 0;
                int col = 0;
                for (int offs = 0; offs < numBytesInflated; offs++) {
                    // Each color table entry is four bytes, with blue at +0, green at +1 and red
                    // at +2; alpha is always forced opaque.
                    int rgbMapIndex = (imPaletteMap[offs] & 0xFF) * 4;
                    int r = (int) this.data[rgbMapIndex + 2];
                    int g = (int) this.data[rgbMapIndex + 1];
                    int b = (int) this.data[rgbMapIndex];

                    int pixel = 0xFF << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
                    // row-major ordering and image is upside down
                    row = offs / tileSize;
                    // Rows are stored bottom-up: with tileSize 64, offset 0 (row 0, col 0) lands
                    // at array index 63*64 = 4032.
                    array[(tileSize - 1 - row) * tileSize + col] = pixel;
                    col = (col + 1 == tileSize) ? 0 : col + 1;
                }

                return Bitmap.createBitmap(array, tileSize, tileSize,
                        Bitmap.Config.ARGB_8888);
            } catch (Exception e) {
                return null;
            }
            }
        }
    }
}
