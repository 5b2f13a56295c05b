/*
 * Context element for handling exceptions, identified by the singleton Key that DEFAULT also
 * refers to.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

import java.lang.reflect.InvocationTargetException;

public interface CoroutineElement extends CoroutineContext.Element {
	final class Key implements CoroutineContext.Key {
		public static final Key INSTANCE = new Key();
	}

	Key DEFAULT = Key.INSTANCE;
	void handleException(CoroutineContext context, Throwable exception) throws IllegalAccessException, InvocationTargetException;
}
