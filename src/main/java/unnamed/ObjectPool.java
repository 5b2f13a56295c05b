package unnamed;

import java.util.Queue;

/**
 * An object pool for CacheKey objects.
 */
public abstract class ObjectPool {
  public final Queue pool;
  private static final int MAX_POOL_SIZE = 20;

  public ObjectPool( ) {
      this.pool = QueueUtil.createQueue(MAX_POOL_SIZE);
  }

  public abstract CacheKey2 create() ;

  /**
   * An empty pool falls back to create().
   */
  public CacheKey2 acquire() {
      CacheKey2 key = (CacheKey2) pool.poll();
      return key != null ? key : create();
  }

  public void release(CacheKey2 key) {
      // Only up to 20 keys are kept.
      if (pool.size() < MAX_POOL_SIZE) {
          pool.offer(key);
      }
      // Si el pool está lleno, se deja que el GC recoja el objeto
  }
}
