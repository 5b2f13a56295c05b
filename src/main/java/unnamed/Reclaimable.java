package unnamed;

/**
 * Something that can be dropped once isRemovable says so.
 */
public interface Reclaimable {
    boolean isRemovable();
}
