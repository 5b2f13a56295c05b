package unnamed;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one document of a {@link StreamFormat}. Also holds the little-endian readers of binary
 * records (shape files store record contents little-endian).
 */
public abstract class StreamReader implements Closeable {

    public abstract StreamFormat getFormat();

    /** A 4-byte little-endian int. */
    public static int readInt(InputStream in) throws IOException {
        int b0 = in.read(), b1 = in.read(), b2 = in.read(), b3 = in.read();
        if ((b0 | b1 | b2 | b3) < 0) throw new EOFException();
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    /** An 8-byte little-endian IEEE double. */
    public static double readDouble(InputStream in) throws IOException {
        long lo = readInt(in) & 0xffffffffL;
        long hi = readInt(in) & 0xffffffffL;
        return Double.longBitsToDouble(lo | (hi << 32));
    }
}
