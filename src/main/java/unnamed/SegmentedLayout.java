/*
 * Builds a record from a HeaderHolder: the shared header values go to AbstractRecord's
 * constructor, and the alignment, the segment arrays and the segment count are kept as final
 * fields.
 */
package unnamed;

public class SegmentedLayout extends AbstractRecord {
    public final boolean fixedWidth;
    public final byte alignment;
    public final Segment[] leftSegments;
    public final int segmentCount;
    public final Segment[] rightSegments;

    public SegmentedLayout(final HeaderHolder headerHolder) {
        super(
                headerHolder.bounds,
                headerHolder.details.startZoom,
                headerHolder.details.startPosition,
                headerHolder.format,
                headerHolder.date,
                headerHolder.size,
                headerHolder.version,
                headerHolder.details.description,
                headerHolder.details.author,
                headerHolder.details.comment,
                headerHolder.tileSize);
        // fixedWidth takes its value from details.hasExtensions, not from a field of the same
        // name.
        this.fixedWidth = headerHolder.details.hasExtensions;
        this.alignment = headerHolder.alignment;
        // The arrays are stored by reference, so later changes to the holder's arrays show through
        // here.
        this.leftSegments = headerHolder.leftSegments;
        this.segmentCount = headerHolder.segmentCount;
        this.rightSegments = headerHolder.rightSegments;
    }
}
