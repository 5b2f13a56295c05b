/*
 * Unchecked exception carrying a message and, optionally, the exception that caused it.
 */
package unnamed;

public final class MapException extends RuntimeException {
    public MapException(String s) {
        super(s);
    }

    public MapException(String s, Exception e) {
        super(s, e);
    }
}
