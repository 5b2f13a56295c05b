package unnamed;

import java.io.InputStream;

/**
 * Holds a stream sink and its paired source.
 */
public abstract class ChunkedSource {
	public StreamSink sink;
	public StreamSource source;

	public StreamSource getSource() {
		return source;
	}

	public ChunkedSource(StreamSink sink, StreamSource source, InputStream inputStream, StreamConfig config){
		this.sink = sink;
		this.source = source;
	}

	/** A shapefile record, which its subclass reads from the stream itself. */
	public ChunkedSource(RecordHeader recordHeader, CommonHeader commonHeader, InputStream inputStream, ReaderSettings settings) {
	}
}
