package unnamed;

/**
 * Something that loads data for its owner: managed by a LoaderManager, or handed to a data source.
 */
public interface Loader {
}
