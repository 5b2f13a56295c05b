package unnamed;

import java.lang.reflect.InvocationTargetException;

public interface CoroutineElement extends ErrorReporter.Element {
	final class Key implements ErrorReporter.Key {
		public static final Key INSTANCE = new Key();
	}

	/**
	 * Shared singleton key under which this element is stored in a context.
	 */
	Key DEFAULT = Key.INSTANCE;
	void handleException(ErrorReporter context, Throwable exception) throws IllegalAccessException, InvocationTargetException;
}
