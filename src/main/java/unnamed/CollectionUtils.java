package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Array to list helpers. The lists returned can be changed. */
public class CollectionUtils {

	public static <T> List<T> asList(T[] array) {
		return new ArrayList<>(Arrays.asList(array));
	}

	public static <T> List<T> listOf(T[] array) {
		return asList(array);
	}

	public static <T> List<T> toList(T[] array) {
		return asList(array);
	}

	/** False for a null collection. */
	public static boolean contains(Collection<?> collection, Object value) {
		return collection != null && collection.contains(value);
	}
}
