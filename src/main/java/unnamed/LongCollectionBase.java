/*
 * Derives removeAll and retainAll for long collections from a removeAll that takes a lambda.
 * Retain passes the negated lookup or filter test.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;

public abstract class LongCollectionBase implements LongCollection {
	public static boolean notContained(LongLookup filter, long value) {
		return !filter.contains(value);
	}

	public static boolean notAccepted(LongFilter filter, long value) {
		return !filter.apply(value);
	}

	public int removeAll(LongLookup filter) {
		return removeAll(e -> filter.contains(e));
	}

	public int retainAll(LongLookup filter) {
		return removeAll(e -> notContained(filter, e));
	}

	public long[] toArray() {
		long[] res = new long[size()];
		int k = 0;
		// Fills res in iterator order; the array length comes from size(), so the two must agree.
		for (Iterator<LongBox> i = iterator(); i.hasNext(); res[k++] = i.next().value);
		return res;
	}

	@Override
	public String toString() {
		return Arrays.toString(toArray());
	}

	public int retainAll(LongFilter filter) {
		return removeAll(e -> notAccepted(filter, e));
	}
};
