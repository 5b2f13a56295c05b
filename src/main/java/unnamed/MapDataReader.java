package unnamed;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * An open Mapsforge map file: its header (bounds, tile size, languages) read from the stream,
 * with the preferred languages for names.
 */
public class MapDataReader {

    private final FileInputStream stream;
    public final String preferredLanguages;
    public int minLatE6, minLonE6, maxLatE6, maxLonE6;
    public int tileSize;
    private String languages;

    public MapDataReader(FileInputStream stream, String preferredLanguages) throws IOException {
        this.stream = stream;
        this.preferredLanguages = preferredLanguages;
        FileChannel ch = stream.getChannel();
        ch.position(0);
        DataInputStream in = new DataInputStream(stream);
        byte[] magic = new byte[20];
        in.readFully(magic);
        if (!"mapsforge binary OSM".equals(new String(magic, "US-ASCII"))) {
            throw new IOException("not a mapsforge map file");
        }
        in.readInt();
        in.readInt();
        in.readLong();
        in.readLong();
        minLatE6 = in.readInt();
        minLonE6 = in.readInt();
        maxLatE6 = in.readInt();
        maxLonE6 = in.readInt();
        tileSize = in.readShort();
        readString(in);
        int flags = in.readByte() & 0xff;
        if ((flags & 0x40) != 0) {
            in.readInt();
            in.readInt();
        }
        if ((flags & 0x20) != 0) {
            in.readByte();
        }
        if ((flags & 0x10) != 0) {
            languages = readString(in);
        }
    }

    private static long readVbeU(DataInputStream in) throws IOException {
        long v = 0;
        int shift = 0, b;
        do {
            b = in.readByte() & 0xff;
            v |= (long) (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0 && shift < 63);
        return v;
    }

    private static String readString(DataInputStream in) throws IOException {
        int len = (int) readVbeU(in);
        byte[] b = new byte[len];
        in.readFully(b);
        return new String(b, "UTF-8");
    }

    /** The languages the map has names in (e.g. {"en", "de"}), or null. */
    public String[] getLanguages() {
        return languages == null || languages.isEmpty() ? null : languages.split(",");
    }

    public void close() {
        CloseUtils.closeQuietly(stream);
    }
}
