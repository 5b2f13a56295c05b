/*
 * Wraps a Sink with a Buffer2. Each write appends to the buffer and then calls
 * emitCompleteSegments, which passes only the buffer's complete segments to the wrapped sink. The
 * trailing partial segment stays buffered until flush or close writes everything left. The write
 * methods other than writeAll check closed first and throw IllegalStateException, as do flush and
 * emitCompleteSegments, while close and isOpen stay callable. Most write methods return this for
 * chaining.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * A sink that keeps a buffer internally so that callers can do small writes
 * without a performance penalty.
 */
public final class RealBufferedSink implements BufferedByteSink {
    /**
     * Owned by this wrapper: close closes it, and bytes reach it only through
     * emitCompleteSegments, flush and close.
     */
    public final Sink sink;
    /**
     * Holds bytes not yet passed to sink; getBuffer exposes it, so bytes written there reach sink
     * on the next emit, flush or close.
     */
    public final Buffer2 buffer;
    /**
     * Set by close even when the final write or the sink's close failed, so a second close returns
     * at once.
     */
    public boolean closed;

    public RealBufferedSink(Sink sink) {
        Intrinsics.checkNotNullParameter(sink, "sink");
        this.sink = sink;
        this.buffer = new Buffer2();
    }

    @Override
    public long writeAll(ByteSource source) {
        Intrinsics.checkNotNullParameter(source, "source");
        long totalBytesRead = 0;
        while (true) {
            // Each read appends up to 8192 bytes, and complete segments are emitted after every
            // read, so only the partial tail accumulates.
            long readCount = source.read(buffer, 8192);
            // -1 means the source is exhausted; a source that is empty from the start makes this
            // return 0 with nothing emitted.
            if (readCount == -1) break;
            totalBytesRead += readCount;
            emitCompleteSegments();
        }
        return totalBytesRead;
    }

    @Override
    public BufferedByteSink writeDecimalLong(long v) {
        if (closed) throw new IllegalStateException("closed");
        buffer.writeDecimalLong(v);
        return emitCompleteSegments();
    }

    /**
     * Passes the count from completeSegmentByteCount; when that is 0 the sink is not called at
     * all.
     */
    public BufferedByteSink emitCompleteSegments() {
        if (closed) throw new IllegalStateException("closed");
        long byteCount = buffer.completeSegmentByteCount();
        if (byteCount > 0) sink.writeFromBuffer(buffer, byteCount);
        return this;
    }

    @Override
    public BufferedByteSink writeHexadecimalLong(long v) {
        if (closed) throw new IllegalStateException("closed");
        buffer.writeHexadecimalLong(v);
        return emitCompleteSegments();
    }

    @Override
    public void flush() {
        if (closed) throw new IllegalStateException("closed");
        // Writes every buffered byte, not only complete segments, and still flushes the wrapped
        // sink when the buffer was empty.
        if (buffer.size() > 0) {
            sink.writeFromBuffer(buffer, buffer.size());
        }
        sink.flush();
    }

    @Override
    public boolean isOpen() {
        return !closed;
    }

    @Override
    public BufferedByteSink writeUtf8(String string) {
        Intrinsics.checkNotNullParameter(string, "string");
        if (closed) throw new IllegalStateException("closed");
        buffer.writeUtf8(string);
        return emitCompleteSegments();
    }

    @Override
    public BufferedByteSink writeByteString(ByteString byteString) {
        Intrinsics.checkNotNullParameter(byteString, "byteString");
        if (closed) throw new IllegalStateException("closed");
        buffer.writeByteString(byteString);
        return emitCompleteSegments();
    }

    @Override
    public Buffer2 getBuffer() {
        return buffer;
    }

    @Override
    public Timeout timeout() {
        return sink.timeout();
    }

    @Override
    public String toString() {
        return ("buffer(" + sink + ')');
    }

    @Override
    public int write(ByteBuffer source) {
        Intrinsics.checkNotNullParameter(source, "source");
        if (closed) throw new IllegalStateException("closed");
        // Returns the count Buffer2 reports accepting, not what reached sink.
        int result = buffer.write(source);
        emitCompleteSegments();
        return result;
    }

    @Override
    public BufferedByteSink writeByte(int i) {
        if (closed) throw new IllegalStateException("closed");
        buffer.writeByte(i);
        return emitCompleteSegments();
    }

    @Override
    public BufferedByteSink writeInt(int i) {
        if (closed) throw new IllegalStateException("closed");
        buffer.writeInt(i);
        return emitCompleteSegments();
    }

    @Override
    public BufferedByteSink writeShort(int ib) {
        if (closed) throw new IllegalStateException("closed");
        buffer.writeShort(ib);
        return emitCompleteSegments();
    }

    @Override
    public BufferedByteSink write(byte[] source) {
        Intrinsics.checkNotNullParameter(source, "source");
        if (closed) throw new IllegalStateException("closed");
        buffer.write(source);
        return emitCompleteSegments();
    }

    @Override
    public BufferedByteSink write(byte[] source, int offset, int byteCount) {
        Intrinsics.checkNotNullParameter(source, "source");
        if (closed) throw new IllegalStateException("closed");
        buffer.write(source, offset, byteCount);
        return emitCompleteSegments();
    }

    @Override
    public void writeFromBuffer(Buffer2 source, long byteCount) {
        Intrinsics.checkNotNullParameter(source, "source");
        if (closed) throw new IllegalStateException("closed");
        buffer.writeFromBuffer(source, byteCount);
        emitCompleteSegments();
    }

    @Override
    public void close() {
        // A closed sink returns without touching the wrapped sink again.
        if (closed) return;

        // Emit buffered data to the underlying sink. If this fails, we still need
        // to close the sink; otherwise we risk leaking resources.
        Throwable thrown = null;
        try {
            if (buffer.size() > 0) {
                sink.writeFromBuffer(buffer, buffer.size());
            }
        } catch (Throwable e) {
            thrown = e;
        }
        try {
            sink.close();
        } catch (Throwable e) {
            // The first failure wins: a close error is dropped when the final write had already
            // failed.
            if (thrown == null) thrown = e;
        }
        // Marked closed before rethrowing, so a failed close is not retried.
        closed = true;
        // rethrowUnchecked never returns; the throw keyword only marks this path as ending here.
        if (thrown != null) throw rethrowUnchecked(thrown);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so a checked exception passes through without a
        // throws clause.
        throw (T) thrown;
    }
}
