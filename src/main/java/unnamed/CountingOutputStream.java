/*
 * An OutputStream that discards every byte it is given and only adds the number of bytes to
 * byteCount.
 */
package unnamed;

import java.io.OutputStream;

/** Counts the number of bytes written. */
  public final class CountingOutputStream extends OutputStream {
    public long byteCount;

    @Override public void write(int oneByte) {
      byteCount++;
    }

    @Override public void write(byte[] buffer, int offset, int length) {
      byteCount += length;
    }
  }
