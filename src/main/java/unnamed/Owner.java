package unnamed;

/**
 * A party registered with a cache or registry: onChanged() is called when what it watches changes,
 * release() when the registry lets its owners go. Each implementation answers the call it needs.
 */
public interface Owner {
    default void onChanged() {
    }

    default void release() {
    }
}
