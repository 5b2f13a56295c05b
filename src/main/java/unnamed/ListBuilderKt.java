/*
 * Small static helpers around Kotlin's ListBuilder and plain Object arrays.
 */
package unnamed;

import kotlin.collections.builders.ListBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class ListBuilderKt {

    public static Object[] clearAt(int index, Object[] array) {
        Intrinsics.checkNotNullParameter(array, "array");
        // An index at or past the end is ignored, so clearAt(5, a 3-element array) returns it
        // unchanged; a negative index throws.
        if (index < array.length)
            array[index] = null;
        return array;
    }

    public static List newBuilder() {
        return new ListBuilder();
    }

    public static List build(List builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        // Only a ListBuilder, such as the one newBuilder returns, can be passed; any other List
        // throws ClassCastException.
        return ((ListBuilder) builder).build();
    }

    public static List singletonListOf(Object element) {
        return Collections.singletonList(element);
    }

    public static final Object[] copyArray(Object[] array, boolean isVarargs) {
        // Only a varargs array whose exact class is Object[] is returned as is; a String[] is
        // copied into a new Object[].
        return isVarargs && Intrinsics.areEqual(array.getClass(), Object[].class) ? array : Arrays.copyOf(array, array.length, Object[].class);
    }
}
