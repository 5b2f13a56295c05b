package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Bytes of a file read at any position.
 */
public class FileByteSource {

    public final File file;

    public FileByteSource(File file) {
        this.file = file;
    }

    /** length bytes from position (fewer at the end of the file). */
    public byte[] read(long position, int length) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long left = raf.length() - position;
            byte[] b = new byte[(int) Math.max(0, Math.min(length, left))];
            raf.seek(position);
            raf.readFully(b);
            return b;
        }
    }
}
