/*
 * Wraps a TrackReader opened from a file path, together with the record count from its header, and
 * forwards queries and cursors to it. open returns null on any failure, closing a reader it had
 * already opened, so callers must check for null. The ascending flag of both query methods is
 * passed to the reader inverted, and their results are wrapped by CollectionAdapter.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TrackQuery {

    public final TrackReader reader;

    /**
     * Initialised from the header count at open and not refreshed afterwards.
     */
    public int count;

    public TrackQuery(TrackReader reader, int count) {
        this.reader = reader;
        this.count = count;
    }

    public static TrackQuery open(String path) {
        TrackReader tracks = null;
        try {
            tracks = TrackReaderFactory.open(path, true);
            TrackHeader header = tracks.readHeader();
            // If readHeader throws, the reader opened on the line above is closed in the catch
            // block before null is returned.
            return new TrackQuery(tracks, header.count);
        } catch (Exception e) {
            if(tracks != null) {
                tracks.close();
            }
            return null;
        }
    }

    public static TrackQuery create(String path) {
        return TrackQuery.open(path);
    }

    public void close() {
        if(this.reader != null) {
            this.reader.close();
        }
    }

    public Collection queryCollection(Frame frame, QueryFilter query, ArrayList keys, Geometry2 location, int limit, boolean inclusive, boolean ascending) {
        if(this.reader == null) {
            throw new RuntimeException("wrong type!");
        } else {

            // A null query passes a null handler to the reader.
            EventHandler vm = (query != null ? query.handler : null);
            // The reader receives !ascending, so its flag means the opposite direction.
            return CollectionAdapter.wrap(this.reader.query(frame, vm, keys, location, limit, inclusive, !ascending));
        }
    }

    public Collection queryCollectionWithSort(Geometry2 bounds, int limit, Dispatcher2 filter, List sort, Geometry2 location, int offset, boolean inclusive, boolean ascending) {
        if(this.reader == null) {
            throw new RuntimeException("wrong type!");
        } else {
            // Same inversion of ascending as queryCollection, with the filter's target as the
            // handler.
            EventHandler vm = (filter != null ? filter.target : null);
            return CollectionAdapter.wrap(this.reader.queryWithSort(bounds, limit, vm, sort, location, offset, inclusive, !ascending));
        }
    }

    /** The POI categories of the file. */
    public CategoryManager getCategoryManager() {
        return this.reader.getCategoryManager();
    }

    /** POIs inside rect, of the filter's categories (null: any), matching the patterns; see TrackReader.find. */
    public Collection<PoiNode> search(Frame rect, CategoryFilter filter, List<Attribute> patterns, Geometry2 center, int limit, boolean byDistance, boolean anyPattern) {
        return this.reader.find(rect, filter, patterns, center, limit, byDistance, anyPattern);
    }

    public TrackCursor createCursor() {
        if(this.reader == null) {
            throw new RuntimeException("no possible!");
        } else {
            // The cursor shares this query's reader instead of opening a new one.
            return new TrackCursor(this.reader);
        }
    }
}
