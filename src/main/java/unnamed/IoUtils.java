package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilities for working with InputStreams and Closeable things.
 */
public abstract class IoUtils {

    /**
     * Closes {@code closeable}, ignoring any checked exceptions. Does nothing if {@code closeable} is null.
     *
     * @param closeable May be null.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Copies all of the bytes from {@code in} to {@code out}. Neither stream is closed.
     * Returns the total number of bytes transferred.
     *
     * @param in  The {@link InputStream} to read from.
     * @param out The {@link OutputStream} to write to.
     * @return The number of bytes transferred.
     * @throws IOException When an I/O error occurs.
     */
    public static long copy(InputStream in, OutputStream out) {
        try {
            long total = 0;
            byte[] b = new byte[4096];
            int read;
            // read returns -1 only at end of stream. A short read writes just the bytes actually
            // read.
            while ((read = in.read(b)) != -1) {
                out.write(b, 0, read);
                total += read;
            }
            return total;
        } catch (Throwable thr) {
            // Checked exceptions such as IOException pass through undeclared, so callers must
            // catch them as Exception or Throwable.
            throw rethrow(thr);
        }
    }

    /**
     * Returns the contents of {@code in} as a byte array.
     *
     * @param in The {@link InputStream} to read from.
     * @return Returns the {@link InputStream} contents as a byte array.
     * @throws IOException When an I/O error occurs.
     */
    public static byte[] readBytes(InputStream in) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Reads to end of stream into memory; the stream stays open.
        copy(in, buffer);
        return buffer.toByteArray();
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes the cast a no-op, so the throwable is thrown unchanged. The return type
        // only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

}
