package unnamed;

/**
 * Marks the constructor that fills in default arguments (its value is always null).
 */
public final class DefaultArgsMarker {
    private DefaultArgsMarker() {
    }
}
