/*
 * Keeps a size-bounded pool of mutable bitmaps for reuse. A BitmapStrategy stores the bitmaps,
 * measures them and picks what to evict, while currentSize tracks the pooled total. put admits a
 * bitmap and then evicts down to currentMaxSize. get and getDirty take a matching bitmap out and
 * subtract its size, and get creates a new bitmap when none fits. trimMemory and clearMemory
 * shrink the pool through evictToSize, which pops from the strategy's removeLast end. put,
 * getDirty and evictToSize synchronize on the pool, so currentSize changes under one lock.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LruBitmapPool implements BitmapPool {
    public static final Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.ARGB_8888;
    public final BitmapStrategy strategy;
    /**
     * Configs a bitmap may have to be pooled. The default set from getAllowedConfigs also holds
     * null, so a bitmap whose getConfig() is null passes.
     */
    public final Set allowedConfigs;
    public final int initialMaxSize;
    /**
     * Limit enforced after each put; it starts equal to initialMaxSize.
     */
    public int currentMaxSize;
    public int currentSize;

    public LruBitmapPool(int maxSize) {
        this(maxSize, createStrategy(), getAllowedConfigs());
    }

    public static Set getAllowedConfigs() {
        Set<Bitmap.Config> allowedConfigs = new HashSet<>(Arrays.asList(Bitmap.Config.values()));
        allowedConfigs.add(null);
        return Collections.unmodifiableSet(allowedConfigs);
    }

    public LruBitmapPool(int maxSize, BitmapStrategy strategy, Set allowedConfigs) {
        this.initialMaxSize = maxSize;
        this.currentMaxSize = maxSize;
        this.strategy = strategy;
        this.allowedConfigs = allowedConfigs;
    }

    public static BitmapStrategy createStrategy() {
        return new LruBitmapStrategy();
    }

    public static void enableAlpha(Bitmap result) {
        result.setHasAlpha(true);
    }

    public static void enablePremultiplied(Bitmap result) {
        result.setPremultiplied(true);
    }

    public static void enableAlphaAndPremultiplied(Bitmap result) {
        enableAlpha(result);
        enablePremultiplied(result);
    }

    @Override
    public synchronized void put(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (bitmap.isRecycled()) {
            return;
        }

        // Rejected bitmaps are simply not pooled: immutable ones, ones larger than the whole pool,
        // and ones whose config is outside allowedConfigs.
        if (!bitmap.isMutable() || strategy.getSize(bitmap) > currentMaxSize || !allowedConfigs.contains(bitmap.getConfig())) {
            return;
        }
        int size = strategy.getSize(bitmap);
        strategy.put(bitmap);
        // The total may exceed currentMaxSize for a moment; the eviction right after brings it
        // back under.
        currentSize += size;
        evictToCurrentMax();
    }

    @Override
    public Bitmap get(int width, int height, Bitmap.Config config) {
        Bitmap result = getDirty(width, height, config);
        if (result != null) {
            // A reused bitmap still holds old pixels, so it is cleared to fully transparent before
            // being handed out.
            result.eraseColor(0);
        } else {
            result = Bitmap.createBitmap(width, height, config != null ? config : DEFAULT_CONFIG);
        }

        return result;
    }

    @Override
    public void trimMemory(int level) {
        // Level 40 or above empties the pool, and 20 to 39 halves it: currentMaxSize 8,000,000
        // evicts down to 4,000,000. Lower levels do nothing, and currentMaxSize itself is never
        // changed here.
        if (level >= 40) {
            clearMemory();
        } else if (level >= 20) {
            int pool = currentMaxSize / 2;
            evictToSize(pool);
        }

    }

    @Override
    public void clearMemory() {
        evictToSize(0);
    }

    public final void evictToCurrentMax() {
        evictToSize(currentMaxSize);
    }

    public final synchronized Bitmap getDirty(int width, int height, Bitmap.Config config) {
        Bitmap result = strategy.get(width, height, config != null ? config : DEFAULT_CONFIG);

        if (result != null) {
            if (result.isRecycled()) {
                // For a recycled bitmap, the size removed is computed from the requested width,
                // height and config rather than asked of the strategy, and the caller gets null.
                currentSize -= BitmapUtils3.allocationSize(width, height, config);
                return null;
            }
            currentSize -= strategy.getSize(result);
            enableAlphaAndPremultiplied(result);
        }

        return result;
    }

    public final synchronized void evictToSize(int size) {
        while (this.currentSize > size) {
            Bitmap removed = strategy.removeLast();

            // A null from the strategy means it holds nothing more, so the count is reset to
            // match.
            if (removed == null) {
                currentSize = 0;
                break;
            }

            if (removed.isRecycled()) {
                // a recycled bitmap makes the pool drop everything else too
                size = 0;
                // The recycled bitmap's size is not subtracted, so with size now 0 the loop keeps
                // popping until the strategy returns null, which sets currentSize to 0.
                continue;
            }
            currentSize -= strategy.getSize(removed);
        }
    }
}
