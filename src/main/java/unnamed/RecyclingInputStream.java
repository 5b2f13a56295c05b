/*
 * Wraps an InputStream, forwarding each call and storing any IOException from read or skip before
 * rethrowing it, so getException can report it afterwards. obtain reuses a pooled instance or
 * creates one and binds the stream. release clears both fields and returns the instance to the
 * pool. Use follows the order obtain, read, release, and the wrapper must not be used after
 * release because wrapped is then null.
 */
package unnamed;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

public final class RecyclingInputStream extends InputStream {

    /**
     * Shared across threads, so every poll and offer is done while holding its lock.
     */
    public static final Queue<RecyclingInputStream> POOL = BitmapUtils2.createQueue(0);
    public InputStream wrapped;
    public IOException exception;

    public static RecyclingInputStream obtain(InputStream is) {
        RecyclingInputStream stream;
        synchronized (POOL) {
            stream = POOL.poll();
        }
        if (stream == null) {
            stream = new RecyclingInputStream();
        }
        stream.setStream(is);
        return stream;
    }

    @Override
    public int available() throws IOException {
        return wrapped.available();
    }

    @Nullable
    public IOException getException() {
        return exception;
    }

    @Override
    public void close() throws IOException {
        wrapped.close();
    }

    @Override
    public void mark(int readlimit) {
        wrapped.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return wrapped.markSupported();
    }

    @Override
    public int read() throws IOException {
        try {
            return wrapped.read();
        } catch (IOException e) {
            exception = e;
            throw e;
        }
    }

    /**
     * Does not close the wrapped stream; the caller closes it separately.
     */
    public void release() {
        exception = null;
        this.wrapped = null;
        synchronized (POOL) {
            POOL.offer(this);
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        wrapped.reset();
    }

    public void setStream(InputStream wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        try {
            return wrapped.skip(byteCount);
        } catch (IOException e) {
            exception = e;
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        try {
            return wrapped.read(buffer);
        } catch (IOException e) {
            exception = e;
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        try {
            return wrapped.read(buffer, byteOffset, byteCount);
        } catch (IOException e) {
            exception = e;
            throw e;
        }
    }
}
