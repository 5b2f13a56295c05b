package unnamed;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.layer.cache.FileSystemTileCache;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.queue.Job;
import org.mapsforge.map.model.common.Observer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The rendered tiles of one map and tile size kept in a folder (the served Mapsforge file system
 * cache; persistent: they stay there for the next start). Keys are render jobs. Listeners are
 * told when its content changes.
 */
public class FileTileCache implements TaskManager, TileCache {

    public final FileSystemTileCache cache;
    private final List<Owner> listeners = new ArrayList<>();

    /** Tiles are read back with the app's one graphic factory (GraphicsUtils), whichever is given. */
    public FileTileCache(int capacity, File folder, Object graphicFactory, boolean persistent) {
        folder.mkdirs();
        cache = new FileSystemTileCache(capacity, folder, GraphicsUtils.factory, persistent);
    }

    private void changed() {
        List<Owner> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (Owner o : copy) {
            o.onChanged();
        }
    }

    /** Stores the tile's image; the rendered bitmap is let go once it is written. */
    @Override
    public void put(CacheKey key, TaskEntry value) {
        if (value.bitmap != null) {
            cache.put((Job) key, value.bitmap);
            value.bitmap.decrementRefCount();
            changed();
        }
    }

    @Override
    public TaskEntry get(CacheKey key) {
        TileBitmap b = cache.get((Job) key);
        return b == null ? null : new TaskEntry((RenderJob) key, b);
    }

    @Override
    public TaskEntry peek(CacheKey key) {
        TileBitmap b = cache.getImmediately((Job) key);
        return b == null ? null : new TaskEntry((RenderJob) key, b);
    }

    @Override
    public boolean contains(CacheKey key) {
        return cache.containsKey((Job) key);
    }

    @Override
    public void addListener(Owner listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(Owner listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void retainKeys(Set keys) {
        cache.setWorkingSet(keys);
    }

    @Override
    public int getCapacity() {
        return cache.getCapacity();
    }

    @Override
    public int primaryCapacity() {
        return cache.getCapacityFirstLevel();
    }

    @Override
    public void clear() {
        cache.purge();
        changed();
    }

    @Override
    public void purge() {
        clear();
    }

    @Override
    public void destroy() {
        cache.destroy();
        synchronized (listeners) {
            listeners.clear();
        }
    }

    // The renderer asks whether neighbouring tiles are drawn (labels across tile edges).

    @Override
    public boolean containsKey(Job key) {
        return cache.containsKey(key);
    }

    @Override
    public TileBitmap get(Job key) {
        return cache.get(key);
    }

    @Override
    public TileBitmap getImmediately(Job key) {
        return cache.getImmediately(key);
    }

    @Override
    public int getCapacityFirstLevel() {
        return cache.getCapacityFirstLevel();
    }

    @Override
    public void put(Job key, TileBitmap bitmap) {
        cache.put(key, bitmap);
    }

    @Override
    public void setWorkingSet(Set<Job> jobs) {
        cache.setWorkingSet(jobs);
    }

    @Override
    public void addObserver(Observer observer) {
        cache.addObserver(observer);
    }

    @Override
    public void removeObserver(Observer observer) {
        cache.removeObserver(observer);
    }
}
