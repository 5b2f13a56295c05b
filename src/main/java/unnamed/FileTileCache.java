package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cache of rendered tiles (least recently used dropped first) kept for one map and theme in a
 * folder; listeners are told when its content changes.
 */
public class FileTileCache implements TaskManager {

    private final int capacity;
    public final File folder;
    public final Object graphicFactory;
    public final boolean persistent;
    private final LinkedHashMap<CacheKey, TaskEntry> map;
    private final List<Owner> listeners = new ArrayList<>();

    public FileTileCache(int capacity, File folder, Object graphicFactory, boolean persistent) {
        this.capacity = capacity;
        this.folder = folder;
        this.graphicFactory = graphicFactory;
        this.persistent = persistent;
        this.map = new LinkedHashMap<CacheKey, TaskEntry>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<CacheKey, TaskEntry> eldest) {
                return size() > FileTileCache.this.capacity;
            }
        };
        if (persistent) {
            folder.mkdirs();
        }
    }

    private void changed() {
        for (Owner o : new ArrayList<>(listeners)) {
            o.a();
        }
    }

    @Override
    public synchronized void put(CacheKey key, TaskEntry value) {
        map.put(key, value);
        changed();
    }

    @Override
    public synchronized TaskEntry get(CacheKey key) {
        return map.get(key);
    }

    @Override
    public synchronized TaskEntry peek(CacheKey key) {
        return map.get(key);
    }

    @Override
    public synchronized boolean contains(CacheKey key) {
        return map.containsKey(key);
    }

    @Override
    public synchronized void addListener(Owner listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void removeListener(Owner listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void retainKeys(Set keys) {
        map.keySet().retainAll(keys);
    }

    @Override
    public int getCapacity() {
        return capacity;
    }

    @Override
    public int primaryCapacity() {
        return capacity;
    }

    @Override
    public synchronized void clear() {
        map.clear();
        changed();
    }

    @Override
    public synchronized void destroy() {
        map.clear();
        listeners.clear();
    }
}
