package unnamed;

import androidx.lifecycle.ViewModel;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the screens' view models (an androidx ViewModel, so ViewModelProvider keeps it across
 * recreation), with keyed tags such as the coroutine scope; Closeable tags are closed when the
 * view model is cleared.
 */
public class Attributes2 extends ViewModel {

	private final Map<String, Object> tags = new HashMap<>();

	public Attributes2() {
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> T getTag(String key) {
		return (T) tags.get(key);
	}

	/** Stores the value unless the key has one; returns the value kept. */
	@SuppressWarnings("unchecked")
	public synchronized <T> T setTagIfAbsent(String key, T value) {
		Object old = tags.get(key);
		if (old != null) return (T) old;
		tags.put(key, value);
		return value;
	}

	@Override
	protected void onCleared() {
		synchronized (this) {
			for (Object o : tags.values()) {
				if (o instanceof Closeable) {
					try {
						((Closeable) o).close();
					} catch (IOException ignored) {
					}
				}
			}
			tags.clear();
		}
	}
}
