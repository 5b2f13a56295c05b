package unnamed;

/**
 * Stand-in for Glide's DiskCacheStrategy (as the code names it): how a request may use the disk
 * cache. The Glide stand-in (stubs/com/bumptech/glide) keeps no disk cache, so the value is only
 * carried by the request.
 */
public enum DiskCache {
    DEFAULT, FOR_LOCAL_FILES, NONE, STANDARD
}
