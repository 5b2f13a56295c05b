package unnamed;

import java.util.Set;

/**
 * A cache of rendered tiles by key. Owners added as listeners are told (Owner.onChanged()) when the
 * content changes; retainKeys names the keys that should stay in the fast level.
 */
public interface TaskManager {
    void put(CacheKey key, TaskEntry value);

    TaskEntry get(CacheKey key);

    /** Like get, but without loading from a slower level. */
    TaskEntry peek(CacheKey key);

    boolean contains(CacheKey key);

    void addListener(Owner listener);

    void removeListener(Owner listener);

    void retainKeys(Set keys);

    int getCapacity();

    /** The capacity of the fast level. */
    int primaryCapacity();

    void clear();

    default boolean containsKey(CacheKey key) {
        return contains(key);
    }

    /** Drops every entry. */
    default void purge() {
        clear();
    }

    void destroy();

    /** A loader of this cache is let go: it is no longer told of changes. */
    default void ownerReleased(Owner owner) {
        removeListener(owner);
    }

    /** A loader of this cache has finished: it is no longer told of changes. */
    default void ownerFinished(Owner owner) {
        removeListener(owner);
    }
}
