package unnamed;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing may throw IOException, which read does not declare.
 */
public interface ByteSource extends Closeable {

	@Override
	void close() throws IOException;

	long read(Buffer2 sink, long byteCount);

	/** Returns the timeout for this source. */
	IoTimeout timeout();
}
