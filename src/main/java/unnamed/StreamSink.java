package unnamed;

/**
 * Where a ChunkedSource hands the data it reads.
 */
public interface StreamSink {
}
