package unnamed;

/** Argument checks that throw at once on a missing value. */
public class Checks {

	public static <T> T checkNotNull(T value) {
		if (value == null) throw new NullPointerException("Argument must not be null");
		return value;
	}

	public static String checkNotEmpty(String value) {
		if (value == null || value.isEmpty()) throw new IllegalArgumentException("Must not be null or empty");
		return value;
	}
}
