/*
 * Cache built from two TaskManagers. The secondary gets every put. The primary gets only entries
 * for keys in the retained set and entries promoted on a secondary hit. retainKeys replaces that
 * set, passes it to both caches and promotes retained entries held only by the secondary.
 * Listeners, destroy and clear go to both caches.
 */
package unnamed;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TwoLevelCache implements TaskManager {
   public final TaskManager primary;
   public final TaskManager secondary;
   public final Set retainedKeys;

   public TwoLevelCache(TaskManager primaryCache, TaskManager secondaryCache) {
      this.primary = primaryCache;
      this.secondary = secondaryCache;
      // The wrapper makes single calls such as contains synchronized. Iterating the set still
      // needs the explicit lock taken in retainKeys.
      this.retainedKeys = Collections.synchronizedSet(new HashSet());
   }

   @Override
   public void put(CacheKey key, TaskEntry value) {
      if(this.retainedKeys.contains(key)) {
         this.primary.put(key, value);
      }

      this.secondary.put(key, value);
   }

   @Override
   public TaskEntry get(CacheKey key) {
      TaskEntry value = this.primary.get(key);
      if(value != null) {
         return value;
      } else {
         value = this.secondary.get(key);
         // A secondary hit is copied into the primary even when the key is outside the retained
         // set.
         if(value != null) {
            this.primary.put(key, value);
            return value;
         } else {
            return null;
         }
      }
   }

   @Override
   public boolean contains(CacheKey key) {
      return this.primary.contains(key) || this.secondary.contains(key);
   }

   @Override
   public void addListener(Owner listener) {
      this.primary.addListener(listener);
      this.secondary.addListener(listener);
   }

   @Override
   public void destroy() {
      this.primary.destroy();
      this.secondary.destroy();
   }

   @Override
   public void retainKeys(Set keys) {
      this.retainedKeys.clear();
      this.retainedKeys.addAll(keys);
      this.primary.retainKeys(this.retainedKeys);
      this.secondary.retainKeys(this.retainedKeys);
      // Collections.synchronizedSet requires holding its lock while iterating.
      synchronized(this.retainedKeys) {
         // promote retained entries that only the secondary cache holds
         for (CacheKey key : (Set<CacheKey>) this.retainedKeys) {
            if(!this.primary.contains(key) && this.secondary.contains(key)) {
               TaskEntry value = this.secondary.get(key);
               if(value != null) {
                  this.primary.put(key, value);
               }
            }
         }
      }
   }

   @Override
   public int primaryCapacity() {
      return this.primary.getCapacity();
   }

   @Override
   public void removeListener(Owner listener) {
      this.secondary.removeListener(listener);
      this.primary.removeListener(listener);
   }

   @Override
   public int getCapacity() {
      return Math.max(this.primary.getCapacity(), this.secondary.getCapacity());
   }

   @Override
   public TaskEntry peek(CacheKey key) {
      // Unlike get, this never falls back to the secondary or promotes from it.
      return this.primary.get(key);
   }

   @Override
   public void clear() {
      this.primary.clear();
      this.secondary.clear();
   }

   public TaskManager getSecondary() {
      return this.secondary;
   }
}
