package unnamed;

import java.util.Arrays;

/**
 * Null-safe equality and hash codes of several values.
 */
public class ObjectUtils2 {

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }
}
