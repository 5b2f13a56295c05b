package unnamed;

/**
 * Which faults of a shape file a reader lets pass.
 */
public class ValidationOptions {
    public boolean allowBadContentLength;

    public boolean allowsBadContentLength() {
        return allowBadContentLength;
    }
}
