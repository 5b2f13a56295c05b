/*
 * Holds a shared no-op NullObject, created at class load, and a null-or-empty string test.
 */
package unnamed;

import java.util.logging.Logger;

public abstract class NullHelper {

    public static final NullObject NO_OP = createNoOp();
    public static final Logger LOGGER = Logger.getLogger(NullHelper.class.getName());

    public static NullObject createNoOp() {
        return new NoOp();
    }

    public static boolean isNullOrEmpty(String text) {
        // Both null and "" count as empty; whitespace does not.
        return text == null || text.isEmpty();
    }

    public static final class NoOp implements NullObject {

        public NoOp() {
        }
    }
}
