/*
 * Its log method accepts a message and has an empty body.
 */
package unnamed;

public abstract class LogUtils {
    public static void log(String msg) {
    }
}
