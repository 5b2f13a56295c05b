package unnamed;

/** Which forms of a loaded image (source data, decoded result) a request keeps in the disk cache. */
public enum CachePolicy {
}
