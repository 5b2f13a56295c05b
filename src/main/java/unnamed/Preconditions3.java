/*
 * Thin static facade in which every method forwards its arguments unchanged to the same-named
 * Assertions method, so the checks and any exceptions are entirely those of Assertions.
 */
package unnamed;

public abstract class Preconditions3 {

    public static void checkArgument(boolean expression) {
        Assertions.checkArgument(expression);
    }

    public static void checkArgumentWith(
            boolean expression, Object errorMessage) {
        Assertions.checkArgumentWith(expression, errorMessage);
    }

    /**
     * The template and its arguments pass through untouched; any formatting is left to Assertions.
     */
    public static void checkArgumentFormat(
            boolean expression,
            String errorMessageTemplate,
            Object... errorMessageArgs) {
        Assertions.checkArgumentFormat(expression, errorMessageTemplate, errorMessageArgs);
    }

    /**
     * The three requireNonNull variants return whatever Assertions returns, typed as Object, so
     * callers cast the result back to its type.
     */
    public static Object requireNonNull(Object reference) {
        return Assertions.requireNonNull(reference);
    }

    public static Object requireNonNullOr(Object reference, Object errorMessage) {
        return Assertions.requireNonNullOr(reference, errorMessage);
    }

    public static Object requireNonNullWith(
            Object reference,
            String errorMessageTemplate,
            Object... errorMessageArgs) {
        return Assertions.requireNonNullWith(reference, errorMessageTemplate, errorMessageArgs);
    }

    public static void checkState(boolean expression) {
        Assertions.checkState(expression);
    }

    public static void checkStateWith(
            boolean expression,
            String errorMessageTemplate,
            Object... errorMessageArgs) {
        Assertions.checkStateWith(expression, errorMessageTemplate, errorMessageArgs);
    }
}
