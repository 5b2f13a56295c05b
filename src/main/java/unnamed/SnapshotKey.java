package unnamed;

/**
 * The data a Snapshot holds.
 */
public class SnapshotKey {
}
