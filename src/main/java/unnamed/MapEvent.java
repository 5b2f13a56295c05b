package unnamed;

/**
 * An event of the map passed to a ValueListener2.
 */
public interface MapEvent {
}
