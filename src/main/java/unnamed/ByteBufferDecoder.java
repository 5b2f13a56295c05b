/*
 * Adapts a BufferDecoder to the generic ResourceDecoder interface by casting each source to
 * ByteBuffer before delegating.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A decoder for {@link java.nio.ByteBuffer ByteBuffers} that delegates to a wrapped decoder.
 */
public class ByteBufferDecoder implements ResourceDecoder {
  public final BufferDecoder decoder;

  public ByteBufferDecoder(BufferDecoder decoder) {
    this.decoder = decoder;
  }

  @Override
  public boolean handles(Object source, DecodeOptions2 options) {
    // A source that is not a ByteBuffer throws ClassCastException here rather than returning
    // false.
    return handlesBuffer((ByteBuffer) source, options);
  }

  @Override
  public Resource decode(Object source, int width, int height, DecodeOptions2 options) throws IOException {
    return decodeBuffer((ByteBuffer) source, width, height, options);
  }

  public Resource decodeBuffer(ByteBuffer source, int width, int height, DecodeOptions2 options) throws IOException {
    return decoder.decode(source, width, height, options);
  }

  public boolean handlesBuffer(ByteBuffer source, DecodeOptions2 options) {
    // The options are not passed on; only the buffer decides.
    return decoder.handles(source);
  }
}
