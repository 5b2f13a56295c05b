/*
 * Static helpers for array-backed code: equality that accepts null, rounding of growth sizes, and
 * binary search over the first n elements of a sorted int or long array. The capacity helpers for
 * ints and longs scale to bytes, round, then scale back.
 */
package unnamed;

public abstract class ArrayUtils2 {
    public static final Object[] EMPTY_OBJECTS = new Object[0];
    public static final int[] EMPTY_INTS = new int[0];
    public static final long[] EMPTY_LONGS = new long[0];

    public static boolean objectsEqual(Object a, Object b){
        if(a==b) return true;
        return a!=null && a.equals(b);
    }

    /**
     * Returns the smallest value of the form 2^i minus 12, for i from 4 to 31, that is at least
     * needed. For example, 30 gives 52 (64 - 12), and any value of 4 or less gives 4. A need
     * beyond the last step is returned unchanged.
     */
    public static int idealByteCapacity(int needed) {
        for (int i = 4; i < 32; i++)
            if (needed <= (1 << i) - 12)
                return (1 << i) - 12;
        return needed;
    }
    public static int idealIntCapacity(int needed) {
        return idealByteCapacity(needed * 4) / 4;
    }
    public static int idealLongCapacity(int needed) {
        return idealByteCapacity(needed * 8) / 8;
    }
    /**
     * Only indices 0..n-1 are searched, and they must be sorted ascending. A match returns its
     * index. A miss returns -(insertion point) - 1, so it is always negative. For example,
     * searching [2, 5, 9] for 6 ends with lo = 2 and returns -3.
     */
    public static int binarySearchInts(int[] a, int n, int val) {
        int lo = 0, hi = n - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even if lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            int v = a[mid];
            if (v < val) {
                lo = mid + 1;
            } else if (v > val) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return (-lo) - 1;
    }
    public static int binarySearchLongs(long[] a, int n, long val) {
        int lo = 0, hi = n - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            long v = a[mid];
            if (v < val) {
                lo = mid + 1;
            } else if (v > val) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return (-lo) - 1;
    }

}
