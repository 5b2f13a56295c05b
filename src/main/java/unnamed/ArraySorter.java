package unnamed;

import java.util.Arrays;

/**
 * Sorts part of an array in natural order (Comparable elements).
 */
public class ArraySorter {

    public static void sort(Object[] a, int from, int to) {
        Arrays.sort(a, from, to);
    }
}
