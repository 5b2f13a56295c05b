/*
 * Files each resource into one of two hash maps, picked by the resource's own isCacheable flag at
 * put and remove time. Lookups take the flag from the caller instead.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps resources in two maps, split by whether they are cacheable.
 */
public final class DualResourceMap {

    public final Map<CacheKey, Resource2> nonCacheableMap = new HashMap<>();
    public final Map<CacheKey, Resource2> cacheableMap = new HashMap<>();

    /**
     * Finds a resource only when cacheable matches what the resource reported when it was put.
     */
    public Resource2 get2(CacheKey key, boolean cacheable) {
        return getMap(cacheable).get(key);
    }

    public final Map<CacheKey, Resource2> getMap(boolean cacheable) {
        return cacheable ? cacheableMap : nonCacheableMap;
    }

    public void put2(CacheKey key, Resource2 resource) {
        getMap(resource.isCacheable()).put(key, resource);
    }

    public void remove(CacheKey key, Resource2 resource) {
        Map<CacheKey, Resource2> cacheKeyResourceMap = getMap(resource.isCacheable());
        // Removes the mapping only while it still holds an equal resource, so a different resource
        // stored later under the same key stays.
        if (resource.equals(cacheKeyResourceMap.get(key))) {
            cacheKeyResourceMap.remove(key);
        }
    }
}
