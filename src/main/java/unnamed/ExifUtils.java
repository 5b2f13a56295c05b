/*
 * Static helpers for reading media metadata: thin wrappers over android.system.Os descriptor calls
 * and MediaMetadataRetriever, plus stream copying, quiet closing, int-to-long array widening and
 * byte-prefix matching. No state is shared, so the methods can be called in any order.
 */
package unnamed;

import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ExifUtils {
    public static abstract class MediaRetrieverCompat {
        public static void setDataSource(MediaMetadataRetriever mmr,
                                  MediaDataSource source) {
            mmr.setDataSource(source);
        }
    }

    public static abstract class OsCompat {
        /**
         * ErrnoException from the system calls is passed on to the caller unchanged.
         */
        public static void closeDescriptor(FileDescriptor fd) throws ErrnoException {
            Os.close(fd);
        }

        public static FileDescriptor duplicateDescriptor(FileDescriptor fd) throws ErrnoException {
            return Os.dup(fd);
        }

        public static long seekDescriptor(FileDescriptor fd, long offset, int whence) throws ErrnoException {
            return Os.lseek(fd, offset, whence);
        }
    }


    /**
     * Any failure to close is swallowed and logged with a fixed message that does not include the
     * exception.
     */
    public static void closeFileDescriptor(FileDescriptor fd) {
        try {
            OsCompat.closeDescriptor(fd);
        } catch (Exception ex) {
            // Ignore error closing fd, but log it.
            Log.e("ExifInterfaceUtils", "Error closing fd.");
        }
    }

    /**
     * A null argument is ignored; runtime exceptions from close are rethrown while checked ones
     * are dropped.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * An int[] is widened into a new long[], while a long[] is returned as the same array
     * instance; any other type, including null, gives null.
     */
    public static long[] toLongArray(Object val) {
        if (val instanceof int[]) {
            int[] aIntArray = (int[]) val;
            long[] result = new long[aIntArray.length];
            for (int i = 0; i < aIntArray.length; i++) {
                result[i] = aIntArray[i];
            }
            return result;
        } else if (val instanceof long[]) {
            return (long[]) val;
        }
        return null;
    }

    /**
     * Copies until end of stream in 8192-byte chunks and returns the total byte count, kept in an
     * int.
     */
    public static int copyStream(InputStream in, OutputStream out) throws IOException {
        int total = 0;
        byte[] buffer = new byte[8192];
        int c;
        while ((c = in.read(buffer)) != -1) {
            total += c;
            out.write(buffer, 0, c);
        }
        return total;
    }

    /**
     * Copies exactly size bytes in chunks of at most 8192, e.g. 10000 bytes as 8192 then 1808;
     * size 0 or less copies nothing.
     */
    public static void copyExactly(InputStream in, OutputStream out, int size) throws IOException {
        byte[] buffer = new byte[8192];
        int remainingSize = size;
        while (remainingSize > 0) {
            int bytesToCopy = Math.min(remainingSize, 8192);
            int bytesCopied = in.read(buffer, 0, bytesToCopy);
            // Any read returning fewer bytes than requested, including -1 at end of stream, aborts
            // with IOException, even if some bytes were already written.
            if (bytesCopied != bytesToCopy) {
                throw new IOException("Failed to copy the given amount of bytes from the input"
                        + "stream to the output stream.");
            }
            remainingSize -= bytesCopied;
            out.write(buffer, 0, bytesCopied);
        }
    }

    public static boolean startsWith(byte[] target, byte[] magic) {
        // An empty magic array matches any non-null target.
        if (target == null || magic == null) return false;
        if (target.length < magic.length) return false;
        for (int i = 0; i < magic.length; i++) {
            if (target[i] != magic[i]) return false;
        }
        return true;
    }
}
