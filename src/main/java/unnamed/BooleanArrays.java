package unnamed;

import java.util.List;

/** Boolean lists to arrays. */
public class BooleanArrays {

	/** The values of list in order; a null element counts as false. */
	public static boolean[] toArray(List<Boolean> list) {
		boolean[] out = new boolean[list.size()];
		for (int i = 0; i < out.length; i++) {
			Boolean b = list.get(i);
			out[i] = b != null && b;
		}
		return out;
	}
}
