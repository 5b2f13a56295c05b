package unnamed;

import okio.Buffer;
import okio.Timeout;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing may throw IOException, which read does not declare.
 */
public interface ByteSource extends Closeable {

	@Override
	void close() throws IOException;

	long read(Buffer sink, long byteCount);

	/** Returns the timeout for this source. */
	Timeout timeout();
}
