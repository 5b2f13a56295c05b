/*
 * Extends ByteSink with writes of a single int value and of a byte array range given by two int
 * bounds.
 */
package unnamed;

import java.io.IOException;

public interface ByteWriter extends ByteSink {
    void write(int anInt) throws IOException;

    void write(byte[] bytes, int startIndex, int endIndex) throws IOException;
}
