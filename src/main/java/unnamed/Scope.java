package unnamed;

/**
 * A coroutine scope: the context its coroutines are started in.
 */
public interface Scope {
    kotlin.coroutines.CoroutineContext getCoroutineContext();
}
