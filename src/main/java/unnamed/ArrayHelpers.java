/*
 * Static helpers for int-array lookup, String hash codes and null-tolerant equality.
 */
package unnamed;

import java.util.List;

public abstract class ArrayHelpers {

    public static boolean containsValue(int[] array, int targetValue) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == targetValue) {
                return true;
            }
        }
        return false;
    }

    public static int hashOf(String string) {
        return string.hashCode();
    }

    /**
     * Each element is cast to String, so a non-String element throws ClassCastException; an empty
     * list yields an empty array.
     */
    public static int[] hashCodesOf(List stringList) {
        int[] hashes = new int[stringList.size()];
        int lengthPlus = stringList.size();
        for (int i = 0; i < lengthPlus; i++) {
            hashes[i] = hashOf((String) stringList.get(i));
        }
        return hashes;
    }

    public static boolean equalsSafe(Object a, Object b) {
        // Two nulls are equal; a null a never reaches equals.
        return a == b || (a != null && a.equals(b));
    }
}
