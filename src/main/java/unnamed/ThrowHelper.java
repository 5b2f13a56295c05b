package unnamed;

/**
 * Failures of required values.
 */
public class ThrowHelper {

    /** Throws a NullPointerException when the value is null. */
    public static void fail(Object value) {
        if (value == null) {
            throw new NullPointerException("required value missing");
        }
    }
}
