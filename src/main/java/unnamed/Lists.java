package unnamed;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Static utility methods for creating {@link ArrayList} instances.
 *
 */
public abstract class Lists  {

  public static int computeArrayCapacity(int arraySize) {
    
    // A negative size is rejected.
    Preconditions.checkArgument(arraySize >= 0, "arraySize must be non-negative");

    // Room for growth: 5 + n + n/10, e.g. 100 gives 115. Computed as long and saturated, so a huge
    // n cannot overflow int.
    return saturatedCast(5L + arraySize + (arraySize / 10));
  }

  
  public static ArrayList newArrayList(Object... elements) {
    Preconditions.checkNotNull(elements);
    int capacity = computeArrayCapacity(elements.length);
    ArrayList list = new ArrayList<>(capacity);
    Collections.addAll(list, elements);
    return list;
  }
  
  /**
   * Returns the {@code int} nearest in value to {@code value}.
   *
   * @param value any {@code long} value
   * @return the same value cast to {@code int} if it is in the range of the
   *     {@code int} type, {@link Integer#MAX_VALUE} if it is too large, or
   *     {@link Integer#MIN_VALUE} if it is too small
   */
  public static int saturatedCast(long value) {
    if (value > Integer.MAX_VALUE) {
      return Integer.MAX_VALUE;
    }
    if (value < Integer.MIN_VALUE) {
      return Integer.MIN_VALUE;
    }
    return (int) value;
  }

}
