/*
 * Every checkNotNull variant throws NullPointerException on null and differs only in the message
 * it builds. areEqual treats two nulls as equal; otherwise it calls a's equals.
 */
package unnamed;

/** Null checks and equality in the form compiled Kotlin code uses. */
public class Intrinsics {

	public static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static void checkNotNull(Object value) {
		if (value == null) throw new NullPointerException();
	}

	public static void checkNotNull(Object value, String message) {
		if (value == null) throw new NullPointerException(message);
	}

	public static void checkNotNullExpressionValue(Object value, String expression) {
		// The message is the expression text followed by " must not be null".
		if (value == null) throw new NullPointerException(expression + " must not be null");
	}

	public static void checkNotNullParameter(Object value, String name) {
		if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
	}
}
