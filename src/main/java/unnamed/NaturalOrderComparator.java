package unnamed;

import java.util.Comparator;

/** Compares {@link Comparable} values in their natural order. */
public final class NaturalOrderComparator implements Comparator {

    public static final NaturalOrderComparator INSTANCE = new NaturalOrderComparator();

    public int compareComparables(Comparable comparable, Comparable comparable2) {
        // Each argument is passed to Intrinsics.checkNotNullParameter together with its name before the comparison.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(comparable, "a");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(comparable2, "b");
        return comparable.compareTo(comparable2);
    }

    @Override
    public final Comparator reversed() {
        // Returns the shared td6.a instead of the default reversed comparator.
        return td6.a;
    }

    @Override
    public int compare(Object a, Object b) {
        // Arguments that are not Comparable throw ClassCastException.
        return compareComparables((Comparable) a, (Comparable) b);
    }
}
