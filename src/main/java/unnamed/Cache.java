package unnamed;

/** The image loader's disk cache. */
public interface Cache {
}
