/*
 * Closes a Closeable, doing nothing for null and swallowing any exception that close throws.
 */
package unnamed;

import java.io.Closeable;

/**
 * Closes without throwing.
 */
public class CloseUtils {

    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }
}
