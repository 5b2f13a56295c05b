/*
 * Throws IllegalArgumentException when a condition is false and NullPointerException when a value
 * is null, so callers can check an input in one line. The message overloads pass the message
 * through String.valueOf, so a null message becomes the text "null". checkNotNull returns its
 * argument, so it can be used inline.
 */
package unnamed;

/**
 * Argument and null checks that throw at once.
 */
public class Preconditions {

    public static void checkArgument(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgument(boolean condition, Object message) {
        if (!condition) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    public static <T> T checkNotNull(T value, Object message) {
        if (value == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return value;
    }
}
