/*
 * Adapts a blocking InputStream to a segment-buffered ByteSource. Each read checks the timeout,
 * fills at most the free space of the sink's tail segment, then advances the segment limit and the
 * buffer size.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamSource implements ByteSource {
	public final InputStream input;
	public final Timeout timeout;

	public InputStreamSource(InputStream input, Timeout timeout) {
		this.input = input;
		this.timeout = timeout;
	}

	@Override
	public void close() throws IOException {
		this.input.close();
	}

	@Override
	public long read(Buffer2 sink, long byteCount) {
		try {
			if (byteCount == 0L) {
				return 0L;
			}
			if (byteCount < 0) {
				String message = "byteCount < 0: " + byteCount;
				throw new IllegalArgumentException(message.toString());

			}
			int bytesRead = 0;
			try {
				this.timeout.throwIfReached();
				Segment tail = sink.writableSegment(1);
				// The copy is capped at the free space left in the tail segment's 8192-byte array,
				// so one call may return fewer bytes than byteCount.
				int maxToCopy = (int) Math.min(byteCount, (long) (8192 - tail.limit));
				bytesRead = this.input.read(tail.data, tail.limit, maxToCopy);
				if (bytesRead == -1) {
					// At end of stream, a tail segment that writableSegment left empty is unlinked
					// and recycled, so the buffer keeps no empty segment.
					if (tail.pos == tail.limit) {
						sink.head = tail.pop();
						SegmentPool.recycle(tail);
					}
					return -1L;
				} else {
					tail.limit += bytesRead;
					sink.setSize(sink.size() + (long) bytesRead);
					return (long) bytesRead;
				}
			} catch (AssertionError error) {
				if (IoErrors.isIoFailure(error)) {
					throw new IOException(error);
				}
				throw error;
			}
		} catch (Throwable thrown) {
			// Rethrows without wrapping, so checked IOExceptions escape a method that declares
			// none.
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public Timeout timeout() {
		return this.timeout;
	}

	@Override
	public String toString() {
		return "source(" + this.input + ")";
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
