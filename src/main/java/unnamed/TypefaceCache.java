/*
 * Caches Typefaces loaded from assets by path in a shared BoundedCache created with size 4. Every
 * access locks on the cache.
 */
package unnamed;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;

public abstract class TypefaceCache {
   public static final BoundedCache CACHE = new BoundedCache(4);

   public static Typeface getCached(String uri) {
      synchronized(CACHE) {
         return (Typeface)CACHE.get(uri);
      }
   }

   public static Typeface loadTypeface(AssetManager am, String uri) {
      // A null or empty path returns null without touching the cache. On a miss, the typeface is
      // created from assets and stored.
      if(TextUtils.isEmpty(uri)) {
         return null;
      } else {
         Typeface typeface = getCached(uri);
         if(typeface == null) {
            typeface = Typeface.createFromAsset(am, uri);
            putCached(uri, typeface);
         }

         return typeface;
      }
   }

   public static void putCached(String uri, Typeface typeface) {
      synchronized(CACHE) {
         CACHE.put(uri, typeface);
      }
   }
}
