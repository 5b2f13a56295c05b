/*
 * A Snapshot with fixed values: the constructor stores the time, source and key, and each getter
 * returns its field unchanged.
 */
package unnamed;

/**
 * A Snapshot holding its time, source and data as given.
 */
public class SimpleSnapshot extends Snapshot {
    /**
     * Supplied by the caller; no clock is read here.
     */
    public final long timestamp;
    public final SnapshotSource source;
    public final SnapshotKey key;

    public SimpleSnapshot(long timestamp, SnapshotSource source, SnapshotKey key) {
        this.timestamp = timestamp;
        this.source = source;
        this.key = key;
    }

    @Override
    public SnapshotKey getKey() {
        return key;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public SnapshotSource getSource() {
        return source;
    }
}
