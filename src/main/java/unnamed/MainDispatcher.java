/*
 * Base for main-thread coroutine dispatchers whose getName reports which of the two global main
 * dispatchers this instance is, or null if it is neither.
 */
package unnamed;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.MainCoroutineDispatcher;

/**
 * Main dispatcher, which may also offer an immediate variant.
 */
public abstract class MainDispatcher extends MainCoroutineDispatcher {

    public abstract MainDispatcher getImmediate();

    public final String getName() {
        MainCoroutineDispatcher invokeImmediately = Dispatchers.getMain();
        if (this == invokeImmediately) return "Dispatchers.Main";
        MainCoroutineDispatcher immediate = null;
        // getImmediate may throw UnsupportedOperationException; it is swallowed so the lookup
        // falls through to null instead of failing.
        try {
             immediate = invokeImmediately.getImmediate();
        } catch (UnsupportedOperationException e) {
        }
        if (this == immediate) return "Dispatchers.Main.immediate";
        return null;
    }
}
