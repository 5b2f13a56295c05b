/*
 * Map wrapper that forwards every call to a delegate map and sets a modified flag when a mutation
 * goes through it, including removals made through its key, entry and value views and their
 * iterators. Reads pass straight through, and each view call returns a fresh wrapper over the
 * delegate's own live view. isModified reports the flag, and nothing here ever clears it.
 */
package unnamed;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class ModificationTrackingMap
        implements Map, Serializable {
    public final Map delegate;
    /**
     * Only ever set to true in this class; once any tracked change happens it stays set.
     */
    public boolean modified;

    public ModificationTrackingMap(Map delegate) {
        this.delegate = delegate;
    }

    public static void notifyModified(ModificationTrackingMap map) {
        map.markModified();
    }

    public final void markModified() {
        modified = true;
    }

    public boolean isModified() {
        return modified;
    }

    public void clear() {
        delegate.clear();
        markModified();
    }

    public boolean containsKey(Object key) {
        return delegate.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return delegate.containsValue(value);
    }

    public Set entrySet() {
        // Wraps the delegate's view so removals through the set or its iterator mark the map
        // modified.
        return new TrackingSet(delegate.entrySet());
    }

    public boolean equals(Object o) {
        return delegate.equals(o);
    }

    public Object get(Object key) {
        return delegate.get(key);
    }

    public int hashCode() {
        return delegate.hashCode();
    }

    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    public Set keySet() {
        return new TrackingSet(delegate.keySet());
    }

    public Object put(Object key, Object value) {
        Object result = delegate.put(key, value);
        // Compares by reference: re-putting the exact same instance leaves the flag alone, while
        // an equal but distinct object, or a new key with a non-null value, sets it.
        if (result != value) {
            markModified();
        }
        return result;
    }

    public void putAll(Map m) {
        delegate.putAll(m);
        // Marks for any non-empty argument, even when every entry was already present with the
        // same value.
        if (!m.isEmpty()) {
            markModified();
        }
    }

    public Object remove(Object key) {
        Object result = delegate.remove(key);
        // Decided by the returned value: removing an absent key, or a key mapped to null, leaves
        // the flag unchanged.
        if (result != null) {
            markModified();
        }
        return result;
    }

    public int size() {
        return delegate.size();
    }

    public Collection values() {
        return new TrackingCollection(delegate.values());
    }

    public class TrackingCollection extends AbstractCollection {
        public Collection delegate;

        public TrackingCollection(Collection delegate) {
            this.delegate = delegate;
        }

        public void clear() {
            // Clearing the values view clears the whole map, which also marks it modified.
            ModificationTrackingMap.this.clear();
        }

        public boolean contains(Object o) {
            // Answered by the outer map's containsValue rather than by scanning this view.
            return containsValue(o);
        }

        public Iterator iterator() {
            return new TrackingIterator(delegate.iterator());
        }

        public int size() {
            return ModificationTrackingMap.this.size();
        }
    }

    public class TrackingIterator implements Iterator {
        public Iterator delegate;

        public TrackingIterator(Iterator delegate) {
            this.delegate = delegate;
        }

        public boolean hasNext() {
            return delegate.hasNext();
        }

        public Object next() {
            return delegate.next();
        }

        public void remove() {
            delegate.remove();
            // Marked only after the delegate's remove returns, so a removal that throws leaves the
            // flag unchanged.
            notifyModified(ModificationTrackingMap.this);
        }
    }

    public class TrackingSet extends AbstractSet {
        public Set delegate;

        public TrackingSet(Set delegate) {
            this.delegate = delegate;
        }

        public void clear() {
            // Clearing the key or entry view clears the whole map.
            ModificationTrackingMap.this.clear();
        }

        public boolean contains(Object o) {
            return delegate.contains(o);
        }

        public Iterator iterator() {
            return new TrackingIterator(delegate.iterator());
        }

        public boolean remove(Object o) {
            boolean result = delegate.remove(o);
            // Marks only when the delegate reports that something was removed.
            if (result) {
                notifyModified(ModificationTrackingMap.this);
            }
            return result;
        }

        public int size() {
            return ModificationTrackingMap.this.size();
        }
    }
}
