/*
 * runNoOpTask calls a method that does nothing and returns an empty string.
 */
package unnamed;

public abstract class TaskUtils {

    public static void noOp() {
        // no-op
    }

    public static String runNoOpTask() {
        noOp();
        return "";
    }
}
