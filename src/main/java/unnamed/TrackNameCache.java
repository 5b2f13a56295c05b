package unnamed;

import androidx.collection.LongSparseArray;

/**
 * Values kept by id (a track's name by track id, a selected waypoint by waypoint id).
 */
public class TrackNameCache extends LongSparseArray<Object> {

    public TrackNameCache() {
        super();
    }

    /** Same as get: the value kept for id, or null. */
    public Object lookup(long id) {
        return get(id);
    }

    /** The value at a position (as valueAt). */
    public Object getItem(int index) {
        return valueAt(index);
    }
}
