package unnamed;

/**
 * Marker parameter type that tells a constructor apart from its public overloads; only null is
 * passed.
 */
public final class ConstructorMarker2 {
    private ConstructorMarker2() {
    }
}
