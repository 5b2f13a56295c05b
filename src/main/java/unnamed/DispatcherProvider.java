package unnamed;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.MainCoroutineDispatcher;

/**
 * The coroutine dispatchers the app's background work runs on.
 */
public abstract class DispatcherProvider {

    /** For blocking network and disk work. */
    public static CoroutineDispatcher background() {
        return Dispatchers.getIO();
    }

    /** The main (UI) thread. */
    public static MainCoroutineDispatcher main() {
        return Dispatchers.getMain();
    }
}
