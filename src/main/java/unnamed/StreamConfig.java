package unnamed;

/**
 * Settings of a ChunkedSource; nothing is read from it yet.
 */
public class StreamConfig {
}
