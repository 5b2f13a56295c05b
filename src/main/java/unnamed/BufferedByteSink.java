/*
 * Declares a byte sink that is both an okio Sink and a NIO WritableByteChannel and exposes its
 * Buffer. Each typed write method returns the sink itself, so writes can be chained.
 */
package unnamed;

import okio.Buffer;
import okio.ByteString;
import okio.Sink;

import java.nio.channels.WritableByteChannel;

/**
 * Sink with typed write methods that exposes its {@link Buffer}.
 */
public interface BufferedByteSink extends Sink, WritableByteChannel {

    /**
     * Redeclared with no throws clause, so callers using this type need not handle a checked
     * exception from flush.
     */
    @Override
    void flush();

    /** This sink's buffer. */
    public Buffer getBuffer();

    public long writeAll(ByteSource source);

    public BufferedByteSink emitCompleteSegments(long byteCount);

    public BufferedByteSink emit(long byteCount);

    public BufferedByteSink writeUtf8(String string);

    public BufferedByteSink writeByteString(ByteString byteString);

    public BufferedByteSink write(byte[] source);

    public BufferedByteSink write(byte[] source, int offset, int length);

    public BufferedByteSink writeByte(int b);

    public BufferedByteSink writeShort(int s);

    public BufferedByteSink writeInt(int i);

}
