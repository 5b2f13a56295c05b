package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** A cache of at most maxSize entries; adding to a full cache drops the least recently used. */
public class BoundedCache {

	private final LinkedHashMap<Object, Object> map;

	public BoundedCache(final int maxSize) {
		map = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
				return size() > maxSize;
			}
		};
	}

	public Object get(Object key) {
		return map.get(key);
	}

	public Object put(Object key, Object value) {
		return map.put(key, value);
	}
}
