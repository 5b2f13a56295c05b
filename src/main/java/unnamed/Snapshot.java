/*
 * Abstract snapshot exposing a timestamp, source and key; create builds a SimpleSnapshot from a
 * timestamp, metadata and data.
 */
package unnamed;

public abstract class Snapshot
{
  public static Snapshot create(long timestamp, SnapshotSource metadata,
      SnapshotKey data)
  {
    return new SimpleSnapshot(timestamp, metadata, data);
  }

  public abstract SnapshotKey getKey();

  public abstract long getTimestamp();

  public abstract SnapshotSource getSource();
}
