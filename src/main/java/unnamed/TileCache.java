package unnamed;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * In-memory cache: maps tracks to rendered paths, most recently used first.
 */
public class TileCache {

    /**
     * Tile and track are held weakly so the cache keeps neither alive. keySize records the track
     * size at insertion.
     */
    public static class Entry2 {
        public WeakReference tileRef;
        public CoefficientProvider theme; /* must match for a cached entry to be reused */
        public int keySize;
        public WeakReference keyRef;
    }

    public final int capacity;
    public final ArrayList entries;

    /**
     * @param capacity
     *            the maximum number of entries in the cache.
     */
    public TileCache(int capacity) {
        this.capacity = capacity;
        // Index 0 holds the most recently used entry.
        entries = new ArrayList(capacity);
    }

    /**
     * Adds a new entry to the cache, dropping the oldest one when full.
     *
     * @param tile
     *            the rendered path to cache.
     */
    public synchronized void put(RenderedPath tile, Track key, CoefficientProvider theme) {
        Entry2 entry = new Entry2();
        entry.keySize = key.size();
        entry.tileRef = new WeakReference(tile);
        entry.theme = theme;
        entry.keyRef = new WeakReference(key);
        // When full, the last and least recently used entry is dropped before the new one goes to
        // the front.
        if (entries.size() >= capacity) {
            entries.remove(entries.size() - 1);
        }
        entries.add(0, entry);
    }

    /**
     * Removes all entries from the cache.
     */
    public synchronized void clear() {
        entries.clear();
    }

    public synchronized RenderedPath get(Track key, CoefficientProvider theme) {
        Entry2 entry = null;
        for (Object entry1 : entries) {
            entry = (Entry2) entry1;
            // Track and theme are matched by identity. An entry whose track was collected never
            // matches, so it leaves only through eviction.
            if (entry.keyRef.get() == key && entry.theme == theme) {
                break;
            }
            entry = null;
        }

        if (entry != null) {
            RenderedPath tileBitmap = (RenderedPath) entry.tileRef.get();
            // Reuse only while the cached item is alive and the track size is unchanged
            if (tileBitmap != null && key.size() == entry.keySize) {
                // A hit moves to the front.
                entries.remove(entry);
                entries.add(0, entry);
                return tileBitmap;
            } else {
                // A stale entry is discarded on lookup.
                entries.remove(entry);
            }
        }
        return null;
    }

    public synchronized void removeByKey(Track key) {
        Entry2 e;
        for (Iterator i = entries.iterator(); i.hasNext(); ) {
            e = (Entry2) i.next();

            // Removes every entry for this exact track instance.
            if (key == e.keyRef.get()) {
                i.remove();
            }
        }
    }
}
