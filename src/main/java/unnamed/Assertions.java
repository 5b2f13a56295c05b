/*
 * Guards that throw IllegalArgumentException, IllegalStateException or NullPointerException when a
 * condition fails; the message variants call format only on failure.
 */
package unnamed;

/** Argument, state and null checks; messages are built with %s placeholders. */
public class Assertions {

	public static void checkArgument(boolean expression) {
		if (!expression) throw new IllegalArgumentException();
	}

	public static void checkArgument(boolean expression, String template, Object... args) {
		if (!expression) throw new IllegalArgumentException(format(template, args));
	}

	public static void checkArgumentWith(boolean expression, Object message) {
		if (!expression) throw new IllegalArgumentException(String.valueOf(message));
	}

	public static void checkArgumentFormat(boolean expression, String template, Object... args) {
		checkArgument(expression, template, args);
	}

	public static void checkState(boolean expression) {
		if (!expression) throw new IllegalStateException();
	}

	public static void checkStateWith(boolean expression, String template, Object... args) {
		if (!expression) throw new IllegalStateException(format(template, args));
	}

	/**
	 * Returns the reference unchanged so the check can wrap an assignment or argument.
	 */
	public static <T> T requireNonNull(T reference) {
		if (reference == null) throw new NullPointerException();
		return reference;
	}

	public static <T> T requireNonNullOr(T reference, Object message) {
		if (reference == null) throw new NullPointerException(String.valueOf(message));
		return reference;
	}

	public static <T> T requireNonNullWith(T reference, String template, Object... args) {
		if (reference == null) throw new NullPointerException(format(template, args));
		return reference;
	}

	/** Replaces each %s with the next argument; extra arguments are appended in brackets. */
	static String format(String template, Object... args) {
		String t = String.valueOf(template);
		StringBuilder sb = new StringBuilder();
		int start = 0;
		int i = 0;
		// Each pass replaces the next %s after start with one argument, stopping when arguments or
		// placeholders run out: "a %s b %s" with (1, 2, 3) gives "a 1 b 2" so far.
		while (args != null && i < args.length) {
			int p = t.indexOf("%s", start);
			if (p < 0) break;
			sb.append(t, start, p).append(args[i++]);
			start = p + 2;
		}
		// Appends the rest of the template, including any %s left without an argument.
		sb.append(t.substring(start));
		// Leftover arguments follow in brackets, so the example ends as "a 1 b 2 [3]"; with args
		// null nothing is added.
		if (args != null && i < args.length) {
			sb.append(" [");
			for (int j = i; j < args.length; j++) {
				if (j > i) sb.append(", ");
				sb.append(args[j]);
			}
			sb.append(']');
		}
		return sb.toString();
	}
}
