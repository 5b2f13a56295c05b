package unnamed;

/**
 * Where a Snapshot's data came from.
 */
public class SnapshotSource {
}
