package unnamed;

/** Gives access to a map view. */
public interface MapAdapter {
}
