package unnamed;

/**
 * Argument checks and null-safe equality for constructors and equals().
 */
public class RuntimeChecks {

    /** Throws NullPointerException naming the parameter when value is null. */
    public static void checkParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
